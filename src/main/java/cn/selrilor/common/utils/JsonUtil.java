/*
 * Reads values from org.json objects and returns null, false or 0 with a log entry, instead of
 * throwing, when a key is missing, null or of the wrong type. read2Object builds a typed object
 * from JSON text by reflection, and read2Map copies the top-level entries into a map.
 */
package cn.selrilor.common.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * 不能进行new操作
	 */
	private JsonUtil() {
	}

	/**
	 * <p>
	 * 根据传入的字符串及类的Class。将JSON格式字符串转换为java对象的通用工具类
	 * </p>
	 * 
	 * @param json
	 * @param c
	 * @return
	 */
	public static <T> T read2Object(String json, Class<T> c) {
		if (json == null || c == null) {
			return null;
		}
		String text = json.trim();
		if (text.startsWith("{") && text.endsWith("}")) {
			if (c.equals(String.class)) {
				// For String, the untrimmed original text is returned.
				return (T) json;
			}
			long stime = System.currentTimeMillis();
			// The instance from ReflexHelper.createInstance receives the parsed JSONObject through
			// a call to its method named parse. When parsing fails, the unfilled instance is still
			// returned, and a null instance skips parsing.
			T temp = ReflexHelper.createInstance(c);
			JSONObject object = null;
			if (temp != null) {
				try {
					object = new JSONObject(json);
					if (object != null) {
						ReflexHelper.execute(temp, "parse", new Object[] { object });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Logs the elapsed milliseconds and whether parsing failed.
			L.i("解析数据所用时间：" + (System.currentTimeMillis() - stime) + " "+ (object == null));
			return temp;
		}
		// Text that is no JSON object is only a String result; any other class gets null.
		return c.isInstance(json) ? (T) json : null;
	}

	public static String getString(JSONObject object, String key) {
		try {
			// isNull is true both for a missing key and for JSON null, so both give null with a
			// warning. A value of another type raises a JSONException, which is logged as an
			// error. A null object throws.
			if (object.isNull(key)) {
				L.w(key + "=null");
				return null;
			}
			return object.getString(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return null;
	}

	public static boolean getBoolean(JSONObject object, String key) {
		try {
			if (object.isNull(key)) {
				L.w(key + "=null");
				return false;
			}
			return object.getBoolean(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return false;
	}

	public static int getInt(JSONObject object, String key) {
		try {
			if (object.isNull(key)) {
				L.w(key + "=null");
				return 0;
			}
			return object.getInt(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return 0;
	}

	public static double getDouble(JSONObject object, String key) {
		try {
			if (object.isNull(key)) {
				L.w(key + "=null");
				return 0;
			}
			return object.getDouble(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return 0;
	}

	public static long getLong(JSONObject object, String key) {
		try {
			// get throws for a missing key, so here a missing key is logged as an error rather
			// than a warning, and 0 is still returned.
			if(object.get(key)==JSONObject.NULL||object.isNull(key)){
				L.w(key + "=null");
				return 0;
			}
			return object.getLong(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return 0;
	}

	public static JSONObject getJSONObject(JSONObject object, String key) {
		try {
			if (object.isNull(key)) {
				L.w(key + "=null");
				return null;
			}
			return object.getJSONObject(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return null;
	}
	/**
	 * 将json转换成json对象
	 * @param json
	 * @return
	 */
	public static JSONObject getJSONObject(String json){
		try {
			// Invalid text is logged and gives null.
			return new JSONObject(json);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return null;
	}

	public static JSONArray getJSONArray(JSONObject object, String key) {
		try {
			if (object.isNull(key)) {
				L.w(key + "=null");
				return null;
			}
			return object.getJSONArray(key);
		} catch (JSONException e) {
			L.e(JsonUtil.class, e.toString());
		}
		return null;
	}
	
	 public static Map<String, Object> read2Map(String jsonString) {

	        Map<String, Object> valueMap = null;
	        try {
	            JSONObject jsonObject = new JSONObject(jsonString);
	            Iterator<String> keyIter = jsonObject.keys();
	            valueMap = new HashMap<String, Object>();
	            Object value;
	            while (keyIter.hasNext()) {
	                String key = keyIter.next();
	                // Nested objects and arrays stay JSONObject and JSONArray, and JSON null stays
	                // JSONObject.NULL; the HashMap keeps no key order.
	                value = jsonObject.get(key);
	                valueMap.put(key, value);
	            }
	            return valueMap;
	        } catch (JSONException e) {
	            e.printStackTrace();
	            // Any parse failure gives null, not an empty map.
	            return null;
	        }
	    }
}
