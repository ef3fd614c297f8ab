/*
 * Contract for models that fill their own fields from a parsed JSON object.
 */
package cn.selrilor.common.model;

import org.json.JSONObject;

public interface JsonResponse {
    public void parse(JSONObject object);
}
