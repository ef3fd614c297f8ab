/*
 * Holds the download target of an ad, read from JSON. packageName and versionCode let a caller
 * compare the target with an installed copy, for example through AppHelper.getPackageInfo. name,
 * iconUrl, url and byteSize fill the download page. Each parse overwrites all six fields.
 */
package cn.selrilor.common.model.domain;

import cn.selrilor.common.model.JsonResponse;
import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * An app an ad points to: its package and version (to tell whether it is installed and current)
 * and what the download page needs.
 */
public class SDK_DownInfo implements JsonResponse {

	private String packageName;

	private int versionCode;

	private String name;

	private String iconUrl;

	private String url;

	/**
	 * A long, so sizes above Integer.MAX_VALUE bytes (about 2 GiB) still fit.
	 */
	private long byteSize;

	public String getPackageName() {
		return packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getUrl() {
		return url;
	}

	public long getByteSize() {
		return byteSize;
	}

	@Override
	public void parse(JSONObject object) {
		this.packageName = JsonUtil.getString(object, "packageName");
		this.versionCode = JsonUtil.getInt(object, "versionCode");
		this.name = JsonUtil.getString(object, "name");
		this.iconUrl = JsonUtil.getString(object, "iconUrl");
		this.url = JsonUtil.getString(object, "url");
		this.byteSize = JsonUtil.getLong(object, "byteSize");
	}

}
