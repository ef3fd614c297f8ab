/*
 * Stand-in for Tencent's wtlogin library: a sign-in service that is not part of this SDK. It signs
 * nobody in: every sign-in request is answered on the main looper with a refusal (ret -1) unless a
 * test's own call to setAccept(true) has made it accept, in which case the answer is ret 0 with a
 * session key derived from the account. Like the library, it keeps the last sign-in on the device
 * (the app's preferences): the account and a password signature, which a later sign-in may send
 * with an empty password instead of the password. A test's call to revokeSignatures() makes the
 * signatures kept so far be refused, as after a password change elsewhere.
 */
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;

public class WtloginHelper {
	private static final int RET_REFUSED = -1;

	private static volatile boolean accept = false;
	private static volatile int generation = 0;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private WtloginListener listener;
	private final SharedPreferences kept;
	private ErrMsg lastErrMsg = new ErrMsg("");

	/**
	 * Test hook: true makes later sign-in requests succeed, false (the default) refuses them.
	 */
	public static void setAccept(boolean accept) {
		WtloginHelper.accept = accept;
	}

	/** Test hook: the signatures kept so far are refused from now on. */
	public static void revokeSignatures() {
		generation++;
	}

	public WtloginHelper(Context context) {
		kept = context.getSharedPreferences("wtlogin", Context.MODE_PRIVATE);
	}

	/** Nothing to share: the stand-in has no shared sign-in store. */
	public void InitShareService() {
	}

	/** The last account signed in on this device, or null. */
	public WloginLastLoginInfo GetLastLoginInfo() {
		if (!kept.contains("last")) {
			return null;
		}
		WloginLastLoginInfo info = new WloginLastLoginInfo();
		info.mAccount = kept.getString("last", "");
		return info;
	}

	/** The stored password signature of an account, or null. */
	public byte[] GetA1ByAccount(String account, long appid) {
		String signature = kept.getString("a1/" + account, null);
		return signature == null ? null : signature.getBytes();
	}

	/** Ticket lifetime in seconds; nothing to time out, since no tickets are kept. */
	public void SetTkTimeOut(long timeOut) {
	}

	public void SetListener(WtloginListener listener) {
		this.listener = listener;
	}

	/** No tickets are kept, so every sign-in needs the password. */
	public boolean IsNeedLoginWithPasswd(String account, long appid) {
		return true;
	}

	/** Answers with WtloginListener.OnGetStWithPasswd. */
	public void GetStWithPasswd(final String account, final long appid, final String passwd, final WUserSigInfo sig,
			final int secretVersion) {
		final int ret = answer(account, passwd.isEmpty() ? sig._userPasswdSig : null, sig);
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.OnGetStWithPasswd(account, appid, secretVersion, appid, passwd, sig, ret);
				}
			}
		});
	}

	/** Answers with WtloginListener.OnGetStWithoutPasswd. */
	public void GetStWithoutPasswd(final String account, final long appid, final long subAppid, final WUserSigInfo sig,
			final int secretVersion) {
		final int ret = answer(account, null, sig);
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.OnGetStWithoutPasswd(account, appid, appid, secretVersion, subAppid, sig, ret);
				}
			}
		});
	}

	/** No profile data is kept, so the info is left as it is. */
	public void GetBasicUserInfo(String uin, WloginSimpleInfo info) {
	}

	/** The error of the last sign-in request; an empty message after a success or before any request. */
	public ErrMsg GetLastErrMsg() {
		return lastErrMsg;
	}

	/** signature: the stored one sent in place of a password, or null. */
	private int answer(String account, byte[] signature, WUserSigInfo sig) {
		String valid = generation + ":" + account;
		if (!accept || signature != null && !valid.equals(new String(signature))) {
			lastErrMsg = new ErrMsg("sign-in refused: the stand-in sign-in service accepts nobody");
			return RET_REFUSED;
		}
		lastErrMsg = new ErrMsg("");
		sig._sKey = String.format("@%08x", account.hashCode()).getBytes();
		kept.edit().putString("last", account).putString("a1/" + account, valid).apply();
		return 0;
	}

	public static class ErrMsg {
		private final String message;

		ErrMsg(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
}
