/*
 * Wraps the platform's SDK endpoints as blocking calls on the client inherited from BaseService.
 * Each method builds its parameters as a map of strings, joins URLs.SERVER with a path, and lets
 * any failure surface as EdgException. Only autoLogin and pull hand a parsed response back; the
 * other methods discard whatever the server returns.
 */
package cn.selrilor.sdk;

import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.model.HeartPackage;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.PopAdvResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * sdk相关信息
 * 
 */
class SdkService extends BaseService
{

	/**
	 * 自动登录接口
	 * 
	 * @throws EdgException
	 */
	public LoginResponse autoLogin(String cc) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("cc", cc);
		// USER_CCLOGIN ends with a slash, and cc travels as a form field rather than being
		// appended to the path.
		return client.post(URLs.SERVER + URLs.USER_CCLOGIN, data, LoginResponse.class);
	}

	/**
	 * 通知平台：进入游戏
	 * 
	 * @throws EdgException
	 */
	public void notifyGameLogin(int serverId) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("serverId", String.valueOf(serverId));
		// The path resolves to SERVER + "/sdk/notify/login".
		client.postEncodedEntry(URLs.SERVER + URLs.SDK_NOTIFY + URLs.LOGIN, data);
	}

	/**
	 * 通知平台：角色更新等级
	 * 
	 * @throws EdgException
	 */
	public void notifyUpdateLevel(int serverId, int level) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("level", String.valueOf(level));
		data.put("serverId", String.valueOf(serverId));
		// Level and nickname updates share the role endpoint and differ only in which field they
		// send.
		client.postEncodedEntry(URLs.SERVER + URLs.SDK_NOTIFY_ROLE, data);
	}

	/**
	 * 通知平台：角色更新昵称
	 * 
	 * @throws EdgException
	 */
	public void notifyUpdateNickName(int serverId, String nickName) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("nickName", nickName);
		data.put("serverId", String.valueOf(serverId));
		// Only the nickname field is sent here, so the level is left out of this request.
		client.postEncodedEntry(URLs.SERVER + URLs.SDK_NOTIFY_ROLE, data);
	}

	/**
	 * 通知平台：游戏收到充值
	 * 
	 * @throws EdgException
	 */
	public void notifyRechargeReceive(boolean result, String message) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		// The boolean is sent as the text "true" or "false".
		data.put("result", String.valueOf(result));
		data.put("message", message);
		client.postResponseCodeOnly(URLs.SERVER + URLs.SDK_NOTIFY_RECHARGE, data);
	}

	/**
	 * 通知平台：游戏退出
	 * 
	 * @throws EdgException
	 */
	public void notifyGameExit() throws EdgException
	{
		// No parameters are sent; a null map is passed.
		client.postResponseCodeOnly(URLs.SERVER + URLs.SDK_NOTIFY_EXIT, null);
	}

	/**
	 * 心跳包
	 * 
	 * @throws EdgException
	 */
	public HeartPackage pull() throws EdgException
	{
		// This is the only call here that uses getSync, and it is the one whose parsed
		// HeartPackage is returned to the caller.
		return client.getSync(URLs.SERVER + URLs.HEARTBEAT, null, HeartPackage.class);
	}

	/**
	 * 获取防沉迷码
	 * 
	 * @throws EdgException
	 */
	public void getIdCode(long uid) throws EdgException
	{
		// The uid becomes a path segment; uid 42 gives SERVER + "/idcode/42". The response is
		// discarded.
		client.get(URLs.SERVER + URLs.IDCODE + "/" + uid, null, String.class);
	}

	/**
	 * 按类型获取弹窗广告
	 * 
	 * @throws EdgException
	 */
	public void getPopAdv(int type) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", String.valueOf(type));
		// The type is sent as a query parameter, and the parsed PopAdvResponse is not returned.
		client.get(URLs.SERVER + URLs.POPADV_BYTYPE, data, PopAdvResponse.class);
	}

}
