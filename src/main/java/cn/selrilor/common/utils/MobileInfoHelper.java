/*
 * Gathers device and app facts into a MobileInfo: telephony and Wi-Fi identifiers, screen metrics,
 * a digest of installed package names, OS and build details, the manifest "appid", the package
 * version, and channel settings from an optional raw hucnconfig XML. getXmlNodeValue and
 * getMetaData read those two configuration sources. getSdkSessionId derives a day-based session id
 * from an account name.
 */
package cn.selrilor.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.selrilor.common.model.MobileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobileInfoHelper {
	public static MobileInfo getMobileInfo(Activity context, byte screentype) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		MobileInfo mi = new MobileInfo();
		// These telephony calls need the phone-state permission, and a SecurityException is not
		// caught here.
		mi.setImei(telMgr.getDeviceId());
		mi.setImsi(telMgr.getSubscriberId());

		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		mi.setMac(wifi.getConnectionInfo().getMacAddress());

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mi.setWidth(dm.widthPixels);// 像素点
		mi.setHeight(dm.heightPixels);// 像素点
		mi.setDpi(dm.densityDpi);

		mi.setInstallMd5(getInstallMd5(context));
		mi.setAndroidVersionCode(Build.VERSION.SDK_INT);
		mi.setAndroidRelease(Build.VERSION.RELEASE);
		mi.setMobileFacturer(Build.MANUFACTURER.toUpperCase(Locale.getDefault()));
		mi.setMobileModel(Build.MODEL);
			mi.setAppId(getMetaData(context, "appid"));
			PackageInfo packageInfo = null;
			try {
				// A failed lookup is only logged, which leaves the version fields unset.
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				mi.setApkVersionCode(packageInfo.versionCode);
				mi.setApkVersionName(packageInfo.versionName);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// getIdentifier returns 0 when the app has no raw resource of that name, and channel
			// and screen type then stay unset.
			int bdConfigXml = context.getResources().getIdentifier("hucnconfig", "raw", context.getPackageName());
			if (bdConfigXml > 0) {
				InputStream  bdInputStream = null;
				try {
					bdInputStream = context.getResources().openRawResource(bdConfigXml);
					DocumentBuilderFactory bdFactory = DocumentBuilderFactory.newInstance();
					// 禁止解析外部实体，不支持该特性时退而不展开实体引用
					try {
						bdFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						bdFactory.setExpandEntityReferences(false);
					}
					DocumentBuilder bdDocBuilder = bdFactory.newDocumentBuilder();
					Document bdDocument = bdDocBuilder.parse(bdInputStream);
					mi.setChannelName(getXmlNodeValue(bdDocument, "channelName",
							"sun"));
					// Any exception, such as a non-numeric channelId, ends the XML step, so the
					// settings after it, including screen type, stay unset.
					mi.setChannelId(Integer.parseInt(getXmlNodeValue(bdDocument,
							"channelId", "1")));
					// 配置中未指定包类型时使用传入的屏幕类型
					String bdPackageType = getXmlNodeValue(bdDocument,
							"packageType", "-1");
					if(bdPackageType.equals("-1")){
						mi.setScreenType(screentype);
					}else{
						mi.setScreenType(Byte.parseByte(bdPackageType));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (bdInputStream != null) {
							bdInputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		return mi;
	}

	private static String getXmlNodeValue(Document doc, String key,
			String defValue) {
		Element metas = doc.getDocumentElement();
		// meta-data elements are searched at any depth below the root, and the first one whose
		// name attribute equals key wins.
		NodeList meta = metas.getElementsByTagName("meta-data");
		for (int i = 0; i < meta.getLength(); i++) {
			Element metaRoot = (Element) meta.item(i);
			if (key.equals(metaRoot.getAttribute("name"))) {
				return metaRoot.getAttribute("value");
			}
		}
		return defValue;
	}

	public static String getMetaData(Context context, String key) {

		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (bundle == null) {
				return null;
			}
			// A bundle value that is not a String gives null here; a manifest value written purely
			// as digits is stored as a number.
			return bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getSdkSessionId(String account) {
		String date = DateUtils.CTime(DateUtils.Now(), "dd");
		// Multiplication binds before concatenation, so for day "07" the string is "07_" + account
		// + "_I20" + 91 + the fixed suffix.
		String str = date + "_" + account + "_I20" + Integer.parseInt(date)
				* 13 + "<SESSION_SALT>";
		String md5 = MessageDigestUtil.getMD5(str);
		// The id is the day text followed by the 16 digest characters at indexes 11 to 26.
		md5 = md5.substring(11, 27);
		String sessionId = date + md5;
		return sessionId;
	}

	public static String getInstallMd5(Context ctx) {
		String installAppInfo = "";
		List<PackageInfo> packages = ctx.getPackageManager()
				.getInstalledPackages(0);
		// Names are joined with commas in the order the package manager returns them, so the same
		// set in another order hashes differently.
		for (int i = 0; i < packages.size(); i++) {
			if (i == 0) {
				installAppInfo = packages.get(i).packageName;
			} else {
				installAppInfo += "," + packages.get(i).packageName;
			}
		}
		// The installed package count is appended after a dot; for example, three packages give
		// the digest followed by ".3".
		String apkCount = "." + packages.size();
		installAppInfo = MessageDigestUtil.getMD5(installAppInfo) + apkCount;
		return installAppInfo;
	}
}
