package cn.selrilor.sdk;

/**
 * 游戏实现的回调接口
 */
public interface HUCNSDkListener
{

	/**
	 * 登录成功
	 * 
	 * @param userId
	 * @param sign
	 * @param timestamp
	 */
	void LoginSuccess(String userId, String sign, String timestamp);

	/**
	 * 用户在登录界面取消登录
	 */
	void cancelLogin();

	/**
	 * 退出游戏
	 */
	void exitApp();
}
