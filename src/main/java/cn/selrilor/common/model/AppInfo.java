/*
 * Holds one download task's fields behind plain getters and setters. The four-argument constructor
 * leaves downloadInfo null and flag 0 until progress and completion are recorded.
 */
package cn.selrilor.common.model;

/**
 * One download task as kept in the download table. downloadInfo holds the per-thread progress
 * as "threadId|startPos|endPos|compeleteSize," entries; flag is 1 once the file is complete.
 */
public class AppInfo {

	private String name;
	private String icon;
	private String url;
	/**
	 * For two threads over 1000 bytes: 1|0|499|500,2|500|999|120, where the first slice is done
	 * and the second is at 120 bytes.
	 */
	private String downloadInfo;
	private long size;
	private int flag;
	private String packages;

	public AppInfo() {
	}

	public AppInfo(String url, String icon, String name, long size) {
		this.url = url;
		this.icon = icon;
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadInfo() {
		return downloadInfo;
	}

	public void setDownloadInfo(String downloadInfo) {
		this.downloadInfo = downloadInfo;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Package name of the downloaded app. Nothing fills it (the table has no column for it), so
	 * it is null.
	 */
	public String getPackages() {
		return packages;
	}

}
