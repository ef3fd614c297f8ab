/*
 * Models one message record: parse reads the id, content, time and isView values, then builds a
 * separate User for each of the nested "takeUser" and "sendUser" objects. The two users are parsed
 * independently, so either one can be present without the other.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import org.json.JSONObject;

public class MessageInfo implements JsonResponse {

    private int id;
    private String content;
    private long time;
    /**
     * Kept as the raw int read from "isView" rather than converted to a boolean.
     */
    private int isView;
    private User takeUser;
    private User sendUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsView() {
        return isView;
    }

    public void setIsView(int isView) {
        this.isView = isView;
    }

    public User getTakeUser() {
        return takeUser;
    }

    public void setTakeUser(User takeUser) {
        this.takeUser = takeUser;
    }

    public User getSendUser() {
        return sendUser;
    }

    public void setSendUser(User sendUser) {
        this.sendUser = sendUser;
    }

    @Override
    public void parse(JSONObject object) {
        id = JsonUtil.getInt(object, "id");
        content = JsonUtil.getString(object, "content");
        time = JsonUtil.getLong(object, "time");
        isView = JsonUtil.getInt(object, "isView");

        // Each nested user is created only when its key yields a JSON object; on a missing key the
        // field keeps its prior value, which is null on a fresh instance.
        JSONObject takeUserObject = JsonUtil.getJSONObject(object, "takeUser");
        if(takeUserObject != null) {
            takeUser = new User();
            takeUser.parse(takeUserObject);
            takeUserObject = null;
        }

        JSONObject sendUserObject = JsonUtil.getJSONObject(object, "sendUser");
        if(sendUserObject != null) {
            sendUser = new User();
            sendUser.parse(sendUserObject);
            sendUserObject = null;
        }
    }

}
