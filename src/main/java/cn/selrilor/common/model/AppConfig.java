/*
 * Holds the per-app settings delivered as one JSON object. parse copies the scalar keys through
 * JsonUtil and builds the nested login advert, start logo and advert list from sub-objects. The
 * getters then serve these values, with isDebug and getBbsHost deriving their results instead of
 * returning the raw fields. parse, or the matching setters, must run before gameId or forumId is
 * read, since those fields are boxed Longs.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.model.domain.SDK_LoginAdv;
import cn.selrilor.common.model.domain.SDK_PopAdv;
import cn.selrilor.common.model.domain.SDK_StartLogo;
import cn.selrilor.common.utils.JsonUtil;
import cn.selrilor.common.utils.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig implements JsonResponse {
    private String appName;
    private String appCode;
    private String qqGroup;
    private String serviceQQ;//腾讯客服
    private boolean debug;//是否开启调试信息
    private int orentation;
    private int payType;
    private boolean openPrePay;
    private SDK_LoginAdv loginAdv;
    private List<SDK_PopAdv> popAdvList;
    private SDK_StartLogo startLogo;
    /**
     * gameId and forumId are boxed and null until set; getGameId and getForumId unbox them, so
     * reading either one before parse or its setter throws NullPointerException.
     */
    private Long gameId;
    private Long forumId;
    private boolean isAdmin;// 是否是论坛超级管理员
    private boolean hideIcon;//是否隐藏悬浮图标
    private int pushFrequency;
    private String bbsHost;//论坛域名

    public boolean isHideIcon() {
        return hideIcon;
    }

    public void setHideIcon(boolean hideIcon) {
        this.hideIcon = hideIcon;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getQqGroup() {
        return qqGroup;
    }

    public void setQqGroup(String qqGroup) {
        this.qqGroup = qqGroup;
    }

    public String getServiceQQ() {
        return serviceQQ;
    }

    public void setServiceQQ(String serviceQQ) {
        this.serviceQQ = serviceQQ;
    }

    /**
     * The admin flag overrides the debug flag: a config with admin set reports debug as true even
     * when "debug" was false.
     */
    public boolean isDebug() {
        if(isAdmin) {
            return true;
        }
        return debug;
    }

    public int getOrentation() {
        return orentation;
    }

    public int getPayType() {
        return payType;
    }

    public boolean isOpenPrePay() {
        return openPrePay;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setOrentation(int orentation) {
        this.orentation = orentation;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setOpenPrePay(boolean openPrePay) {
        this.openPrePay = openPrePay;
    }

    public SDK_LoginAdv getLoginAdv() {
        return loginAdv;
    }

    public void setLoginAdv(SDK_LoginAdv loginAdv) {
        this.loginAdv = loginAdv;
    }

    public SDK_StartLogo getStartLogo() {
        return startLogo;
    }

    public void setStartLogo(SDK_StartLogo startLogo) {
        this.startLogo = startLogo;
    }

    public List<SDK_PopAdv> getPopAdvList() {
        return popAdvList;
    }

    public void setPopAdvList(List<SDK_PopAdv> popAdvList) {
        this.popAdvList = popAdvList;
    }

    public long getGameId() {
        return gameId;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public long getForumId() {
        return forumId;
    }

    public void setForumId(long forumId) {
        this.forumId = forumId;
    }

    public int getPushFrequency() {
        return pushFrequency;
    }

    public void setPushFrequency(int pushFrequency) {
        this.pushFrequency = pushFrequency;
    }

    public String getBbsHost() {

        return ("http://"+bbsHost);
    }

    public void setBbsHost(String bbsHost) {
        this.bbsHost = bbsHost;
    }

    @Override
    public void parse(JSONObject object) {
        orentation = JsonUtil.getInt(object, "orentation");
        payType = JsonUtil.getInt(object, "payType");
        openPrePay = JsonUtil.getBoolean(object, "openPrePay");
        qqGroup = JsonUtil.getString(object, "qqGroup");
        appName = JsonUtil.getString(object, "appName");
        appCode = JsonUtil.getString(object, "appCode");
        serviceQQ = JsonUtil.getString(object, "serviceQQ");
        hideIcon = JsonUtil.getBoolean(object,"hideIcon");
        pushFrequency = JsonUtil.getInt(object, "pushFrequency");
        debug = JsonUtil.getBoolean(object, "debug");
        isAdmin = JsonUtil.getBoolean(object, "admin");
        bbsHost = JsonUtil.getString(object, "bbsHost");
        gameId = JsonUtil.getLong(object, "gameId");
        forumId = JsonUtil.getLong(object, "forumId");
        JSONObject loginAdvObj = JsonUtil.getJSONObject(object, "loginAdv");
        if (loginAdvObj != null) {
            loginAdv = new SDK_LoginAdv();
            loginAdv.parse(loginAdvObj);
            loginAdvObj =null;
        }
        JSONObject startLogoObj = JsonUtil.getJSONObject(object, "startLogo");
        if(startLogoObj != null) {
            startLogo = new SDK_StartLogo();
            startLogo.parse(startLogoObj);
            startLogoObj = null;
        }
        // A present array always yields a fresh list, even an empty one, replacing any earlier
        // list; an absent array leaves popAdvList untouched and only logs.
        JSONArray popAdvArray = JsonUtil.getJSONArray(object, "popAdvList");
        if(popAdvArray != null) {
            popAdvList = new ArrayList<SDK_PopAdv>();
            int size  = popAdvArray.length();
            for(int i=0;i<size ; i++){
                // Each element is cast to JSONObject, so the array is expected to hold objects;
                // entries for which opt returns null are skipped.
                JSONObject popAdvItemObj =(JSONObject)popAdvArray.opt(i);
                if (popAdvItemObj != null) {
                    SDK_PopAdv adv = new SDK_PopAdv();
                    adv.parse(popAdvItemObj);
                    popAdvList.add(adv);
                    popAdvItemObj = null;
                }
            }
            popAdvArray = null;

        } else {
            L.i("===popAdvList is null===");
        }
    }

    @Override
    public String toString() {
        L.i(appName+"-"+appCode +"-"+forumId +"-"+ (loginAdv == null ? null : loginAdv.getImage()) +"-"+
                (popAdvList == null || popAdvList.isEmpty() ? null : popAdvList.get(0).getImageUrl()));
        return super.toString();
    }
}
