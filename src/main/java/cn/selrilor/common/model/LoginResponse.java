/*
 * Models a login reply: parse reads the user id, timestamp, sign and the cc and valib strings from
 * the JSON object. It also builds a User from the nested "userInfo" object when one is present.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

public class LoginResponse implements JsonResponse {

    private long userId;
    private String sign;
    private long timestamp;
    private String cc;
    /**
     * Stays null on a new instance unless the reply carries a "userInfo" object or setUserInfo is
     * called.
     */
    private User userInfo;
    private String valib;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public String getValib() {
        return valib;
    }

    public void setValib(String valib) {
        this.valib = valib;
    }

    @Override
    public void parse(JSONObject object) {
        timestamp = JsonUtil.getLong(object, "timestamp");
        sign = JsonUtil.getString(object, "sign");
        userId = JsonUtil.getLong(object, "userId");
        cc = JsonUtil.getString(object, "cc");
        valib = JsonUtil.getString(object, "valib");
        JSONObject userInfoObject = JsonUtil.getJSONObject(object, "userInfo");
        if(userInfoObject != null) {
            userInfo = new User();
            userInfo.parse(userInfoObject);
        }
        object = null;
    }

}
