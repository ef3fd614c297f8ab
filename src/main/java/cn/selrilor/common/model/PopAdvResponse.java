/*
 * Models a reply carrying a "url" string and an optional "popAdv" object that parse turns into an
 * SDK_PopAdv.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

public class PopAdvResponse implements JsonResponse {

    private String url;
    private SDK_PopAdv popAdv;

    public SDK_PopAdv getPopAdv() {
        return popAdv;
    }

    public void setPopAdv(SDK_PopAdv popAdv) {
        this.popAdv = popAdv;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void parse(JSONObject object) {
        url = JsonUtil.getString(object, "url");
        JSONObject obj = JsonUtil.getJSONObject(object, "popAdv");
        if(obj != null) {
            popAdv = new SDK_PopAdv();
            popAdv.parse(obj);
            obj = null;
        }
    }

}
