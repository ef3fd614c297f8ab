/*
 * Holds the server base address and the relative endpoint paths that the SDK services append to
 * it. Callers build a full address as SERVER + path, so SERVER must be set before any request is
 * made. Compound paths are built from shorter constants, so a change to a shared prefix such as
 * PAY or SDK_NOTIFY moves every path built from it. Most paths are package-private; the few public
 * ones can be used from other packages.
 */
package cn.selrilor.sdk;

/**
 * 	地址
 */
public class URLs
{

	/**
	 * This field is mutable and starts empty, so until it is assigned every request address is
	 * only a bare relative path.
	 */
	public static String SERVER = "";

	static final String APP = "/app";
	static final String PASSWORD = "/password";
	static final String PASSWORD_ACCOUNTS = "/password/accounts_of_imei";
	static final String PASSWORD_MOBILEVERIFY = "/password/mobile_verify";
	static final String PASSWORD_PROTECTION = "/password/protection";
	static final String PASSWORD_PROTECTIONVERIFY = "/password/protection_verify";
	static final String PASSWORD_RESETBYIMEI = "/password/reset_by_imei";
	static final String PASSWORD_RESETBYMOBILE = "/password/reset_by_mobile";
	static final String PASSWORD_RESETBYPASSWORD = "/password/reset_by_password";
	static final String PASSWORD_RESETBYPROTECTION = "/password/reset_by_protection";
	static final String SDK = "/sdk";
	static final String INIT = "/init";
	static final String PUSH = "/push";
	static final String VCODE_SMS = "/vcode/sms";
	static final String HEARTBEAT = "/heartbeat";
	static final String POPADV_BYTYPE = "/sdk/popadv/byType";
	/**
	 * Because the parts are compile-time constants, this resolves to "/sdk/init".
	 */
	static final String SDK_INIT = SDK + INIT;

	static final String SDK_NOTIFY = "/sdk/notify";
	/**
	 * Resolves to "/sdk/notify/role", and SdkService posts both level and nickname updates here.
	 */
	static final String SDK_NOTIFY_ROLE = SDK_NOTIFY + "/role";
	static final String SDK_NOTIFY_EXIT = SDK_NOTIFY + "/exit";
	static final String SDK_NOTIFY_RECHARGE = SDK_NOTIFY + "/recharge";
	static final String PAY = "/pay";
	static final String YUNPIAN = "/yunpian.json";
	/**
	 * Public and resolves to "/pay/recharge", so it can be used outside this package.
	 */
	public static final String PAY_RECHARGE = PAY + "/recharge";
	static final String PAY_CHECKROLE = PAY + "/check_role";
	static final String PAY_GAMELIST = PAY + "/gameList";
	static final String PAY_PAYPAL_VERIFY = PAY + "/paypal/verify";
	static final String MESSAGE = "/message";
	static final String MESSAGE_ONE = MESSAGE + "/one";
	static final String MESSAGE_DIALOG = MESSAGE + "/dialog";
	static final String MESSAGE_READCOUNT = MESSAGE + "/readCount";
	static final String LOGIN = "/login";
	static final String IDCODE = "/idcode";

	static final String UPLOAD = "/uploadServlet";
	static final String UPLOADPERCENT = "/filePercent";
	static final String FORUM = "/forum";
	public static final String GAME = "/game";
	public static final String TOPIC = "/topic";
	static final String GAMECARD = "/gamecard";
	static final String GAMECARD_LIST = GAMECARD + "/list";
	static final String GAMECARD_GIVE = GAMECARD + "/give";
	static final String USER = "/user";
	static final String USER_LOGIN = USER + LOGIN;
	/**
	 * This path ends with a slash, unlike most here, so whatever is appended directly becomes its
	 * own path segment.
	 */
	static final String USER_EXISTS = USER + "/exists/";
	static final String USER_VERIFY = USER + "/verify";
	static final String USER_MOBILE = USER + "/mobile";
	/**
	 * Also ends with a slash; SdkService appends nothing, so the cc login request goes to
	 * ".../user/cclogin/" with the trailing slash.
	 */
	static final String USER_CCLOGIN = USER + "/cclogin/";

	public static final String IMAGE_SCROLL = "/image/scroll";
	/**
	 * The path already carries a query string, so any further parameter must be joined with "&"
	 * rather than "?".
	 */
	public static final String ABOUT_WEIXIN = "/weixin/return_url?url=weixin/about_password";

	/**
	 * {0} and {1} are placeholders for the type and ss values and must be filled in, for example
	 * with java.text.MessageFormat, before the address is used.
	 */
	public static final String OAUTH_URL = "/openplatform/platform?type={0}&ss={1}";
}
