/*
 * Collects the parameters of one request in two maps, one for text and one for files.
 * HucnHttpClient reads them through the package-private getParamList and getFileParams to build a
 * query string, a form body or a multipart body. getParamString and toString give the text
 * parameters encoded and raw.
 */
package cn.selrilor.common.net.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数：文本参数与文件参数，按放入的顺序发送
 */
public class AjaxParams {

	/**
	 * LinkedHashMap keeps insertion order; putting a key again replaces its value but keeps the
	 * key's first position.
	 */
	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public AjaxParams() {
	}

	/**
	 * A null value is not sent.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/**
	 * The file is sent as a multipart part under key.
	 * 
	 * @throws FileNotFoundException
	 *             when the file does not exist
	 */
	public void put(String key, File file) throws FileNotFoundException {
		// Unlike the text put, key and file are not checked for null; a null file throws
		// NullPointerException here.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		fileParams.put(key, file);
	}

	List<NameValuePair> getParamList() {
		// A new list on each call, so a caller can change it without touching the map.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	Map<String, File> getFileParams() {
		return fileParams;
	}

	/**
	 * The text parameters as k=v&k=v, each key and value URL-encoded in UTF-8.
	 */
	public String getParamString() {
		// For example, key q with value a b&c gives q=a+b%26c.
		return URLEncodedUtils.format(getParamList(), Consts.UTF_8);
	}

	/**
	 * The text parameters as plain k=v&k=v, not encoded (used as a web POST body).
	 */
	@Override
	public String toString() {
		// No parameters give an empty string; two give k1=v1&k2=v2, with & only between pairs.
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(entry.getKey());
			result.append("=");
			result.append(entry.getValue());
		}
		return result.toString();
	}
}
