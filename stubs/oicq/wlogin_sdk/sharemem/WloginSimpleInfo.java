/*
 * Stand-in for Tencent's wtlogin library (see oicq.wlogin_sdk.request.WtloginHelper), which is not
 * part of this SDK: the basic profile of a signed-in user. The stand-in keeps no profile data.
 */
package oicq.wlogin_sdk.sharemem;

public class WloginSimpleInfo {
}
