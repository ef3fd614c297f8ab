/*
 * Holds one push message read from JSON: title and content for display, and type and link to
 * choose the action. Each parse overwrites all four fields.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

/**
 * A push notification. type 2 launches the game itself; any other type opens link in the web
 * page.
 */
public class PushData implements JsonResponse {

	private String title;
	private String content;
	private int type;
	private String link;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public String getLink() {
		return link;
	}

	@Override
	public void parse(JSONObject object) {
		title = JsonUtil.getString(object, "title");
		content = JsonUtil.getString(object, "content");
		// Read as an int, so any value other than 2, including a default 0, falls to the link
		// case.
		type = JsonUtil.getInt(object, "type");
		link = JsonUtil.getString(object, "link");
	}

	/**
	 * Lists the title, content, type and link.
	 */
	@Override
	public String toString() {
		return "PushData[title=" + title + ", content=" + content + ", type=" + type + ", link=" + link + "]";
	}

}
