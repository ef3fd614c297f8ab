/*
 * Fixed SDK settings: a debug switch, a version number, timing intervals in milliseconds, the
 * preference file name and server base addresses.
 */
package cn.selrilor.common.constans;

public class HucnConfig {
    public static final boolean isDeBug = false;

    public static final int SDK_VERSIOND = 411;

    /**
     * This is the only non-final value here, so other code may change it at runtime. 60 * 1000 ms
     * is one minute.
     */
    public static int HEARTBEAT_RATE = 60 * 1000;

    /**
     * 2 * 60 * 60 * 1000 ms is two hours.
     */
    public static final int PUSH_TIME = 2 * 60 * 60 * 1000;

    public static final int MESSAGE_FAST_DELAYMILLIS = 10000;

    public static final int MESSAGE_SLOOW_DELAYMILLIS = 30000;

    public static final String PREFERENCE_FILE_NAME = "HUCNCONFIG";


    public static final String SDK_SERVER = "http://e1.sdk.example";
    public static final String SDK_SERVER1 = "http://e2.sdk.example";
    public static final String BBS_SERVER = "http://bbs.sdk.example";
}
