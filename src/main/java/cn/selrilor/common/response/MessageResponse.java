/*
 * Reads a message page in two levels: parse passes the "pageBean" object to PageBean.parse, which
 * builds the MessageInfo list from "recordList" by passing each element to MessageInfo.parse. At
 * either level a missing key keeps the previous value, and getPageBean returns null before the
 * first page arrives.
 */
package cn.selrilor.common.response;

import cn.selrilor.common.model.JsonResponse;
import cn.selrilor.common.model.MessageInfo;
import cn.selrilor.common.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of messages (message list, dialog, unread messages).
 */
public class MessageResponse implements JsonResponse {

	private PageBean pageBean;

	public PageBean getPageBean() {
		return pageBean;
	}

	/**
	 * pageBean is replaced only when a "pageBean" object is present.
	 */
	@Override
	public void parse(JSONObject object) {
		JSONObject obj = JsonUtil.getJSONObject(object, "pageBean");
		if (obj != null) {
			pageBean = new PageBean();
			pageBean.parse(obj);
			obj = null;
		}
	}

	/**
	 * Static nested class, so it can be created and parsed without an outer MessageResponse.
	 */
	public static class PageBean implements JsonResponse {

		private List<MessageInfo> recordList;

		/**
		 * The list callers get may be reordered or appended to.
		 */
		public List<MessageInfo> getRecordList() {
			// Returns the stored list itself, not a copy, so changes a caller makes stay in the
			// bean; it is null until a parse finds an array.
			return recordList;
		}

		/**
		 * recordList is rebuilt only when "recordList" is an array; null entries are skipped.
		 */
		@Override
		public void parse(JSONObject object) {
			JSONArray array = JsonUtil.getJSONArray(object, "recordList");
			if (array != null) {
				// A new list on each such parse; messages from an earlier page are dropped.
				recordList = new ArrayList<MessageInfo>();
				int length = array.length();
				for (int i = 0; i < length; i++) {
					// Each element must be a JSON object; a string or number element throws
					// ClassCastException at this cast.
					JSONObject jsonObject = (JSONObject) array.opt(i);
					if (jsonObject != null) {
						MessageInfo info = new MessageInfo();
						info.parse(jsonObject);
						recordList.add(info);
						jsonObject = null;
					}
				}
				array = null;
			}
		}
	}

}
