/*
 * Collects device, screen, package and channel facts through setters so they can travel as request
 * parameters. Only apkVersionCode, channelName, channelId and sdkVersion can be read back through
 * getters; the other fields have setters only. Every field keeps Java's default, null or 0, until
 * its setter runs.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.constans.HucnConfig;

/**
 * Device, package and channel description sent to the SDK init call; each field is one request
 * parameter. sdkVersion is the version of this SDK and is never set from outside.
 */
public class MobileInfo {

	/**
	 * Device identifiers; each stays null unless its setter is called.
	 */
	private String imei;
	private String imsi;
	private String mac;
	/**
	 * Screen width, height and density, each 0 until set.
	 */
	private int width;
	private int height;
	private int dpi;
	private String installMd5;
	private int androidVersionCode;
	private String androidRelease;
	private String mobileFacturer;
	private String mobileModel;
	private String appId;
	private int apkVersionCode;
	private String apkVersionName;
	private String channelName;
	private int channelId;
	/**
	 * Held as a byte, so a caller narrowing an int wraps it: (byte) 200 is stored as -56.
	 */
	private byte screenType;
	/**
	 * Set once from HucnConfig.SDK_VERSIOND when the object is created and never changed, so every
	 * instance reports the same SDK version.
	 */
	private int sdkVersion = HucnConfig.SDK_VERSIOND;

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setInstallMd5(String installMd5) {
		this.installMd5 = installMd5;
	}

	public void setAndroidVersionCode(int androidVersionCode) {
		this.androidVersionCode = androidVersionCode;
	}

	public void setAndroidRelease(String androidRelease) {
		this.androidRelease = androidRelease;
	}

	public void setMobileFacturer(String mobileFacturer) {
		this.mobileFacturer = mobileFacturer;
	}

	public void setMobileModel(String mobileModel) {
		this.mobileModel = mobileModel;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getApkVersionCode() {
		return apkVersionCode;
	}

	public void setApkVersionCode(int apkVersionCode) {
		this.apkVersionCode = apkVersionCode;
	}

	public void setApkVersionName(String apkVersionName) {
		this.apkVersionName = apkVersionName;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setScreenType(byte screenType) {
		this.screenType = screenType;
	}

	public int getSDKVersion() {
		return sdkVersion;
	}

}
