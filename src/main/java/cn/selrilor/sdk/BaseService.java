/*
 * Wraps each platform endpoint in one method that builds the URL from URLs.SERVER plus a path
 * constant, packs the arguments and hands them to the client. Arguments go either as a model
 * object for POST forms or as a map of strings, where numbers are turned into text with
 * String.valueOf (gameId 1001 becomes "1001"). Each call also names the model class the reply is
 * read into, except the two delete calls. Nothing is returned here: the handler is stored on
 * client rather than passed with each request, so it has to be set before the call whose reply it
 * should get.
 */
package cn.selrilor.sdk;

import cn.selrilor.common.exc.EdgException;
import cn.selrilor.common.model.AppConfig;
import cn.selrilor.common.model.AuthForm;
import cn.selrilor.common.model.BindMobileForm;
import cn.selrilor.common.model.GiftResponse;
import cn.selrilor.common.model.LoginResponse;
import cn.selrilor.common.model.MessageSendResponse;
import cn.selrilor.common.model.MobileInfo;
import cn.selrilor.common.model.PasswordProtectionForm;
import cn.selrilor.common.model.PayResult;
import cn.selrilor.common.model.PushData;
import cn.selrilor.common.model.RechargeForm;
import cn.selrilor.common.model.RechargeInfo;
import cn.selrilor.common.model.ResetPasswordByBindMobileForm;
import cn.selrilor.common.model.Response;
import cn.selrilor.common.model.UploadResponse;
import cn.selrilor.common.net.HttpManager;
import cn.selrilor.common.net.IHttpManager;
import cn.selrilor.common.net.core.AjaxParams;
import cn.selrilor.common.net.core.AsyncHttpResponseHandler;
import cn.selrilor.common.response.MessageResponse;
import cn.selrilor.common.utils.ReflexHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台接口。Every call is asynchronous: its result goes to the handler set through
 * setResponseHandler just before the call.
 */
public class BaseService
{

	/**
	 * Taken from HttpManager.getInstance() when the service is built; protected so subclasses send
	 * through the same client and its handler.
	 */
	protected IHttpManager client = HttpManager.getInstance();

	public void setResponseHandler(AsyncHttpResponseHandler responseHandler)
	{
		client.setResponseHandler(responseHandler);
	}

	/**
	 * 初始化，上传设备信息
	 */
	public void init(MobileInfo info) throws EdgException
	{
		// The device's MobileInfo is the body itself; the reply model is AppConfig.
		client.post(URLs.SERVER + URLs.SDK_INIT, info, AppConfig.class);
	}

	/**
	 * 获取推送消息
	 */
	public void getPushData(String appid) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("appid", appid);
		client.get(URLs.SERVER + URLs.PUSH, data, PushData.class);
	}

	/**
	 * 查询充值信息
	 */
	public void rechargeInfo(long gameId) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("gameId", String.valueOf(gameId));
		client.get(URLs.SERVER + URLs.PAY, data, RechargeInfo.class);
	}

	/**
	 * 充值
	 */
	public void recharge(RechargeForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PAY_RECHARGE, form, PayResult.class);
	}

	/**
	 * 登录
	 */
	public void login(AuthForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.USER_LOGIN, form, LoginResponse.class);
	}

	/**
	 * 注册
	 */
	public void regist(AuthForm form) throws EdgException
	{
		// Posts the same AuthForm as login, to USER instead of USER_LOGIN, and reads the same
		// LoginResponse, so a registration reply can be handled like a login reply.
		client.post(URLs.SERVER + URLs.USER, form, LoginResponse.class);
	}

	/**
	 * 检查帐号是否存在，name 是路径的最后一段
	 */
	public void verifyUserName(String name) throws EdgException
	{
		// The name is joined onto the path as it is, with no query map (null) and no encoding
		// here: "player1" gives SERVER + USER_EXISTS + "player1". The reply stays a plain String.
		client.get(URLs.SERVER + URLs.USER_EXISTS + name, null, String.class);
	}

	/**
	 * 本机登录过的帐号
	 */
	public void getAccountsOfImei(int page) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", String.valueOf(page));
		// Only the page number is sent; nothing identifying the device is added here.
		client.get(URLs.SERVER + URLs.PASSWORD_ACCOUNTS, data, String.class);
	}

	/**
	 * 获取密保问题
	 */
	public void getPasswordProtection(String name) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("name", name);
		// GET on PASSWORD_PROTECTION reads the questions for a name; setPasswordProtection POSTs
		// to the same path, so only the HTTP method tells the two apart.
		client.get(URLs.SERVER + URLs.PASSWORD_PROTECTION, data, PasswordProtectionForm.class);
	}

	/**
	 * 设置密保
	 */
	public void setPasswordProtection(PasswordProtectionForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PASSWORD_PROTECTION, form, String.class);
	}

	/**
	 * 获取短信验证码
	 */
	public void getSMSVerifyCode(String mobile, int vtype) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("mobile", mobile);
		data.put("vtype", String.valueOf(vtype));
		// Asking for a code is a POST to VCODE_SMS; verifySMSVerifyCode sends a GET to the same
		// path carrying only the code, not the mobile number.
		client.post(URLs.SERVER + URLs.VCODE_SMS, data, String.class);
	}

	/**
	 * 校验短信验证码
	 */
	public void verifySMSVerifyCode(String verifyCode) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("verifyCode", verifyCode);
		client.get(URLs.SERVER + URLs.VCODE_SMS, data, String.class);
	}

	/**
	 * 校验帐号密码
	 */
	public void verify(AuthForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.USER_VERIFY, form, String.class);
	}

	/**
	 * 绑定手机
	 */
	public void bindMobileNumber(BindMobileForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.USER_MOBILE, form, String.class);
	}

	/**
	 * 校验帐号绑定的手机
	 */
	public void verifyMobile(ResetPasswordByBindMobileForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PASSWORD_MOBILEVERIFY, form, String.class);
	}

	/**
	 * 校验密保答案
	 */
	public void verifyPasswordProtection(PasswordProtectionForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PASSWORD_PROTECTIONVERIFY, form, String.class);
	}

	/**
	 * 通过手机验证码重置密码
	 */
	public void resetPasswordByMobileVerifyCode(ResetPasswordByBindMobileForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PASSWORD_RESETBYMOBILE, form, LoginResponse.class);
	}

	/**
	 * 通过旧密码重置密码
	 */
	public void resetPasswordByPassword(AuthForm form, String newPassword) throws EdgException
	{
		// The form's fields are flattened into AjaxParams by ReflexHelper so that an extra
		// newPassword entry can travel in the same request; the other posts hand the form object
		// to the client as it is.
		AjaxParams params = ReflexHelper.getFiledsInfo(form);
		params.put("newPassword", newPassword);
		client.post(URLs.SERVER + URLs.PASSWORD_RESETBYPASSWORD, params, LoginResponse.class);
	}

	/**
	 * 通过密保重置密码
	 */
	public void resetPasswordByProtection(PasswordProtectionForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PASSWORD_RESETBYPROTECTION, form, LoginResponse.class);
	}

	/**
	 * 通过本机重置密码
	 */
	public void resetPasswordByImei(AuthForm form) throws EdgException
	{
		client.post(URLs.SERVER + URLs.PASSWORD_RESETBYIMEI, form, LoginResponse.class);
	}

	/**
	 * 消息列表
	 */
	public void getListMessage(int page, int pageSize) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", String.valueOf(page));
		data.put("pageSize", String.valueOf(pageSize));
		// MESSAGE serves both the list (GET here) and sending (POST in sendMessage).
		client.get(URLs.SERVER + URLs.MESSAGE, data, MessageResponse.class);
	}

	/**
	 * 与某个用户的对话
	 */
	public void getDialogMessage(long touid, int page, int pageSize) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("touid", String.valueOf(touid));
		data.put("page", String.valueOf(page));
		data.put("pageSize", String.valueOf(pageSize));
		// MESSAGE_DIALOG is read with GET here and removed with DELETE in deleteDialogMessage.
		client.get(URLs.SERVER + URLs.MESSAGE_DIALOG, data, MessageResponse.class);
	}

	/**
	 * 发送消息
	 */
	public void sendMessage(long takeUser, String content, int source) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("takeUser", String.valueOf(takeUser));
		data.put("content", content);
		data.put("source", String.valueOf(source));
		client.post(URLs.SERVER + URLs.MESSAGE, data, MessageSendResponse.class);
	}

	/**
	 * 未读消息
	 */
	public void getUnReadMessage(long tuid) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("tuid", String.valueOf(tuid));
		client.get(URLs.SERVER + URLs.MESSAGE_READCOUNT, data, MessageResponse.class);
	}

	/**
	 * 删除一条消息
	 */
	public void deleteMessageById(int id) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("id", String.valueOf(id));
		// Unlike get and post, delete is given no reply class.
		client.delete(URLs.SERVER + URLs.MESSAGE_ONE, data);
	}

	/**
	 * 删除对话
	 */
	public void deleteDialogMessage(int id) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("id", String.valueOf(id));
		client.delete(URLs.SERVER + URLs.MESSAGE_DIALOG, data);
	}

	/**
	 * 上传文件（multipart）
	 */
	public void upload(AjaxParams params) throws EdgException
	{
		// The AjaxParams go to the client exactly as the caller built them.
		client.post(URLs.SERVER + URLs.UPLOAD, params, UploadResponse.class);
	}

	/**
	 * 游戏礼包列表
	 */
	public void getGiftByGameId(int gameId, int page, int pageSize) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("gameId", String.valueOf(gameId));
		data.put("page", String.valueOf(page));
		data.put("pageSize", String.valueOf(pageSize));
		client.get(URLs.SERVER + URLs.GAMECARD_LIST, data, GiftResponse.class);
	}

	/**
	 * 领取礼包
	 */
	public void getGameCardResponse(int app, int server, int type) throws EdgException
	{
		Map<String, String> data = new HashMap<String, String>();
		// The arguments app and server go out under the keys gameId and serverId. For example,
		// (1001, 2, 0) sends gameId=1001, serverId=2, type=0, and the reply is read as the generic
		// Response.
		data.put("gameId", String.valueOf(app));
		data.put("serverId", String.valueOf(server));
		data.put("type", String.valueOf(type));
		client.post(URLs.SERVER + URLs.GAMECARD_GIVE, data, Response.class);
	}
}
