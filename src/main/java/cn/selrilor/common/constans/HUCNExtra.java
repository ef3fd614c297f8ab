/*
 * Shared names and codes for passing values between components: lower-case string keys for
 * payment, game, user, push and message fields, then upper-case keys for push data and its time,
 * two integer request and result codes, and three capitalised keys for window options.
 */
package cn.selrilor.common.constans;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written here
 * add nothing. A class that implements the interface can use the names without qualifying them.
 */
public interface HUCNExtra {

    public static final String CC = "cc";
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String DATA = "data";
    public static final String PUSH = "push";
    public static final String EXIT = "exit";
    public static final String HEARTBEAT = "heartbeat";
    public static final String DOWNLOAD = "download";
    public static final String MODULE = "module";
    public static final String AMOUNT = "amount";
    public static final String INSTALL = "install";
    public static final String FRAGMENT = "fragment";
    public static final String PAYTYPE = "payType";
    public static final String GAMEID = "gameId";
    public static final String GAMENAME = "gameName";
    public static final String SERVERID = "serverId";
    public static final String EXTRAINFO = "extraInfo";
    public static final String NOTIFYURL = "notifyUrl";
    public static final String PREPAY = "prepay";
    public static final String PAYNAME = "payname";
    public static final String DEBUG = "debug";
    public static final String CALLBACK = "callback";
    public static final String ONCE = "once";
    public static final String UID = "uid";
    public static final String SIGN = "sign";
    public static final String UNIT = "unit";
    public static final String RATE = "rate";
    public static final String MOBILE = "mobile";
    public static final String MESSAGE = "message";
    public static final String USERNAME = "username";
    public static final String SESSIONID = "sessionId";
    public static final String PROTECTION = "protection";
    public static final String TIMESTAMP = "timestamp";
    
    /**
     * These keys are upper-case, so they cannot clash with the lower-case push and timestamp keys
     * above.
     */
    public static final String PUSHDATA = "PUSHDATA";
    public static final String PUSHTIMESTAMP = "PUSHTIMESTAMP";
    /**
     * The request code and the result code have different values, so a comparison against one
     * never matches the other.
     */
    public static final int REQUESTCODE = 987;
    public static final int RESULTCODE = 989;

    /**
     * These three keys start with a capital letter, unlike the extras above.
     */
    public static final String FULLSCREEN = "Fullscreen";
    public static final String ISCUSTOMTITLE = "IsCustomTitle";
    public static final String LANDSCAPE = "Landscape";
}
