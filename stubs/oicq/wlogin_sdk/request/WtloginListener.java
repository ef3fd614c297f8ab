/*
 * Stand-in for Tencent's wtlogin library: the callbacks of its sign-in service (see WtloginHelper),
 * which is not part of this SDK. Callers subclass it and override the answers they handle.
 */
package oicq.wlogin_sdk.request;

/**
 * Both callbacks have empty bodies, so they do nothing unless a subclass overrides them.
 */
public class WtloginListener {

	public void OnGetStWithPasswd(String uin, long imAppid, int secretVersion, long APPID, String oldPasd,
			WUserSigInfo sig, int ret) {
	}

	public void OnGetStWithoutPasswd(String uin, long imAppid, long APPID, int secretVersion, long subAppid,
			WUserSigInfo sig, int ret) {
	}
}
