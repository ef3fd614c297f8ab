/*
 * Routes broadcasts to SDK work. Boot completion is only logged. A connectivity change starts the
 * push service when a network is available. The SDK alarm starts HUCNService in heartbeat mode
 * when its module extra is "heartbeat", and otherwise starts the push service. Broadcasts other
 * than boot and connectivity end with a final log line.
 */
package cn.selrilor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.selrilor.common.net.NetWorkHelper;
import cn.selrilor.common.utils.L;

/**
 * @职责:监听开机、网络连通情况及定时广播，用于启动推送服务或发送心跳包
 */
public class HUCNReceiver extends BroadcastReceiver {
    public final static String BROADCAST_ALARMRECEIVER = "cn.selrilor.sdk.AlarmReceiver";
    public final static String BROADCAST_DOWNLOADRECEIVER = "cn.selrilor.sdk.DownloadReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            L.i("开机监听=" + intent.getAction()+"/60秒");
            return;
        }
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            L.i("网络监听/50秒");
            if (NetWorkHelper.isNetworkAvailable(context)) {
                handleReceiver(context);
            }
            return;
        }
        if (BROADCAST_ALARMRECEIVER.equals(intent.getAction())) {
            // Alarms whose module extra is not "heartbeat", including those set by waitForNextPush
            // with module=push, start the push service.
            if ("heartbeat".equals(intent.getStringExtra("module"))) {
                L.i("发送心跳包");
                sendGameHeartPack(context);
            } else {
                L.i("启动推送服务");
                handleReceiver(context);
            }
        }
        L.i("其它监听s=" + intent.getAction());
    }

    /***
     * 启动推送服务
     * @param context
     */
    private void handleReceiver(Context context) {
        // Goes through the DataCenter singleton, which is created here if none exists yet.
        DataCenter.getInstance().startPushService(context);
    }

    public void sendGameHeartPack(Context context){
        L.i(">>>sendGameHeartPack");
        // Same service as the push path, told apart only by module=heartbeat.
        Intent startIntent = new Intent(context, HUCNService.class);
        startIntent.putExtra("module", "heartbeat");
        context.startService(startIntent);
    }

}
