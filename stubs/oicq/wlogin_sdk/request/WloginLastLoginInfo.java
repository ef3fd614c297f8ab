/*
 * Stand-in for Tencent's wtlogin library (see WtloginHelper), which is not part of this SDK: the
 * last account signed in on the device.
 */
package oicq.wlogin_sdk.request;

public class WloginLastLoginInfo {
	public String mAccount;
}
