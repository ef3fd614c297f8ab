/*
 * Stand-in for Tencent's wtlogin library (see WtloginHelper), which is not part of this SDK: the
 * signatures of one sign-in.
 */
package oicq.wlogin_sdk.request;

public class WUserSigInfo {
	/** Stored password signature sent instead of the password. */
	public byte[] _userPasswdSig;
	/** Session key, set by a successful sign-in. */
	public byte[] _sKey;
}
