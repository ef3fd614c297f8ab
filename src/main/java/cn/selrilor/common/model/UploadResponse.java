/*
 * Holds the state of a file upload as returned by the server: the resulting url, the name,
 * progress figures and remaining time. parse copies seven keys straight into fields of the same
 * name, all kept as text.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * 
 * @ClassName: UploadResponse
 * @Description: 上传Response对象
 */
public class UploadResponse implements JsonResponse {
	/**
	 * Every field is a String, including progress and byte counts, so a caller doing arithmetic
	 * must convert them and handle text that is not a number.
	 */
	private String url;
	private String filePercent;
	private String bytesRead;
	private String fileName;
	private String velocity;
	private String remainingTime;
	private String pContentLength;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilePercent() {
		return filePercent;
	}

	public void setFilePercent(String filePercent) {
		this.filePercent = filePercent;
	}

	public String getBytesRead() {
		return bytesRead;
	}

	public void setBytesRead(String bytesRead) {
		this.bytesRead = bytesRead;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVelocity() {
		return velocity;
	}

	public void setVelocity(String velocity) {
		this.velocity = velocity;
	}

	public String getRemainingTime() {
		return remainingTime;
	}

	public void setRemainingTime(String remainingTime) {
		this.remainingTime = remainingTime;
	}

	/**
	 * The accessor names follow the field pContentLength. The JSON key in parse is a separate
	 * literal, so renaming either one leaves the other unchanged.
	 */
	public String getpContentLength() {
		return pContentLength;
	}

	public void setpContentLength(String pContentLength) {
		this.pContentLength = pContentLength;
	}

	@Override
	public void parse(JSONObject object) {
		// Each value is copied with no conversion or check. A later parse overwrites all seven
		// fields, including those whose key is absent.
		this.url = JsonUtil.getString(object, "url");
		this.filePercent = JsonUtil.getString(object, "filePercent");
		this.bytesRead = JsonUtil.getString(object, "bytesRead");
		this.fileName = JsonUtil.getString(object, "fileName");
		this.velocity = JsonUtil.getString(object, "velocity");
		this.remainingTime = JsonUtil.getString(object, "remainingTime");
		this.pContentLength = JsonUtil.getString(object, "pContentLength");
	}

}
