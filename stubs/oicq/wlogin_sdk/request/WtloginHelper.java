/*
 * Stand-in for Tencent's wtlogin library: a sign-in service that is not part of this SDK. It signs
 * nobody in: every sign-in request is answered on the main looper with a refusal (ret -1) unless a
 * test's own call to setAccept(true) has made it accept, in which case the answer is ret 0 with a
 * session key derived from the account. It keeps no sign-ins, so there is never a last sign-in or a
 * stored password signature.
 */
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;

public class WtloginHelper {
	private static final int RET_REFUSED = -1;

	private static volatile boolean accept = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private WtloginListener listener;
	private ErrMsg lastErrMsg = new ErrMsg("");

	/**
	 * Test hook: true makes later sign-in requests succeed, false (the default) refuses them.
	 */
	public static void setAccept(boolean accept) {
		WtloginHelper.accept = accept;
	}

	public WtloginHelper(Context context) {
	}

	/** Nothing to share: the stand-in has no shared sign-in store. */
	public void InitShareService() {
	}

	/** The last account signed in on this device; null, since no sign-in is kept. */
	public WloginLastLoginInfo GetLastLoginInfo() {
		return null;
	}

	/** The stored password signature of an account; null, since no sign-in is kept. */
	public byte[] GetA1ByAccount(String account, long appid) {
		return null;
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
		final int ret = answer(account, sig);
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
		final int ret = answer(account, sig);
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

	private int answer(String account, WUserSigInfo sig) {
		if (!accept) {
			lastErrMsg = new ErrMsg("sign-in refused: the stand-in sign-in service accepts nobody");
			return RET_REFUSED;
		}
		lastErrMsg = new ErrMsg("");
		sig._sKey = String.format("@%08x", account.hashCode()).getBytes();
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
