/*
 * Stand-in for Tencent's wtlogin library (see WtloginHelper), which is not part of this SDK: a
 * request the service asks the app to transport. The stand-in never asks.
 */
package oicq.wlogin_sdk.request;

public class TransReqContext {
	public byte[] _body;
}
