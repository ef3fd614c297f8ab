/*
 * Builds a list of Gift objects from one JSON page, handing each array element to Gift.parse;
 * getRecordList returns null until a parse finds a "recordList" array.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of gifts.
 */
public class GiftPageBean implements JsonResponse {

	private List<Gift> recordList;

	public List<Gift> getRecordList() {
		return recordList;
	}

	/**
	 * recordList is rebuilt only when "recordList" is an array; null entries are skipped.
	 */
	@Override
	public void parse(JSONObject object) {
		JSONArray array = JsonUtil.getJSONArray(object, "recordList");
		if (array != null) {
			// A new list is made on each such parse, so gifts from an earlier page are dropped,
			// not merged.
			recordList = new ArrayList<Gift>();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				// Each element must be a JSON object; a string or number element throws
				// ClassCastException at this cast.
				JSONObject jsonObject = (JSONObject) array.opt(i);
				if (jsonObject != null) {
					Gift gift = new Gift();
					gift.parse(jsonObject);
					recordList.add(gift);
					jsonObject = null;
				}
			}
			array = null;
		}
	}

}
