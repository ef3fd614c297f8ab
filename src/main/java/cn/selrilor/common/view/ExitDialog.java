/*
 * Builds an exit confirmation dialog once, in the constructor, and refills its ad area on each
 * show. show stores the ad response and cc, which the click handlers read later. It then shows
 * either an ad image decoded from the ImageLoader cache file or the default layout. Continue only
 * dismisses. Exit dismisses and calls GameExit; when no SDK listener is registered, it first
 * finishes the activity and ends the process. Two text links and the ad image open forum pages
 * through PageManager.go2BBSWeb.
 */
package cn.selrilor.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.PopAdvResponse;
import cn.selrilor.common.utils.L;
import cn.selrilor.common.utils.RP;
import cn.selrilor.sdk.DataCenter;
import cn.selrilor.sdk.HUCNSdk;

public class ExitDialog {

    private Activity activity;
    private Dialog dialog;
    private View containerView;

    private Button exitBtn;
    private Button continueBtn;

    /**
     * Set by show and passed to every go2BBSWeb call.
     */
    private String cc;
    private PopAdvResponse adv;

    public ExitDialog(Activity context) {
        activity = context;
        // initView must run first, because initDialog uses containerView as the dialog content.
        initView();
        initDialog();
    }

    public void show(PopAdvResponse adv, String cc) {
        this.cc = cc;
        this.adv = adv;
        initAdView();
        // The ad area is refreshed even when the dialog is already open or the activity is
        // finishing; only the show call is guarded.
        if (!activity.isFinishing() && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Same guards as show: nothing happens once the activity is finishing or the dialog is hidden.
     */
    private void dismiss() {
        if (!activity.isFinishing() && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void initView() {
        containerView = LayoutInflater.from(activity).inflate(RP.layout(activity, "hucn_exit_dialog"), null);
        exitBtn = (Button) containerView.findViewById(RP.id(activity, "hucn_exit_btn"));
        continueBtn = (Button) containerView.findViewById(RP.id(activity, "hucn_exit_continue_btn"));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        exitBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
                // With no SDK listener, System.exit does not return, so GameExit below is reached
                // only when a listener exists.
                if (HUCNSdk.getInstance().getSdkListener() == null) {
                    activity.finish();
                    System.exit(0);
                }
                HUCNSdk.getInstance().GameExit(null);
            }
        });

        containerView.findViewById(RP.id(activity, "hucn_enter_bbs_tv")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                go2BBS();
            }
        });
        containerView.findViewById(RP.id(activity, "hucn_join_activity_tv")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Default forum address, used when there is no ad or its URL is empty.
                String paraString = "http://bbs.forum.example";
                if (adv != null && !TextUtils.isEmpty(adv.getUrl())) {
                    paraString = adv.getUrl();
                }
                PageManager.go2BBSWeb(activity, paraString, cc, false);
            }
        });
    }

    private void initDialog() {
        // Dialog style is resolved by name through RP.
        dialog = new HucnDialog(activity, RP.style(activity, "HUCNCustomDialog"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so the back key also closes the dialog.
        dialog.setCancelable(true);
        dialog.setContentView(containerView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    private void go2BBS() {

        // Defaults to forum 1 on the default host when no app config is loaded. With forum id 7,
        // the page opened is bbsHost + "/topic/7/1".
        long forumId = 1;
        String url = "http://bbs.forum.example";
        if (DataCenter.getInstance().getAppConfig() != null) {
            forumId = DataCenter.getInstance().getAppConfig().getForumId();
            url = DataCenter.getInstance().getAppConfig().getBbsHost();
        }
        PageManager.go2BBSWeb(activity, url + "/topic" + "/" + forumId + "/1", cc, true);
    }

    private void initAdView() {
        String imageUrl = null;
        // An image URL is used only when the response, its pop ad and the URL are all present and
        // non-empty.
        if (adv != null && adv.getPopAdv() != null && !TextUtils.isEmpty(adv.getPopAdv().getImageUrl())) {
            imageUrl = adv.getPopAdv().getImageUrl();
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView iv = (ImageView) containerView.findViewById(RP.id(activity, "hucn_exit_iv"));
            // Reads only the local cache file path for this URL, so an image not yet cached
            // decodes to null.
            String path = ImageLoader.getInstance(activity).getCacheFileName(activity, imageUrl, 0, 0);
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                    iv.setVisibility(View.VISIBLE);
                    // A decoded ad image replaces the default exit layout.
                    containerView.findViewById(RP.id(activity, "hucn_exit_layout")).setVisibility(View.GONE);
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Reads adv at click time, so the link follows the ad from the latest
                            // show call.
                            String url = adv.getPopAdv().getAdvUrl() + "";
                            PageManager.go2BBSWeb(activity, url, cc, false);
                        }
                    });
                } else {
                    // On a failed decode, the image view and the default layout keep the
                    // visibility they had before.
                    L.e("HUCNSdk", "bitmap is null ," + imageUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No ad this time: the default exit layout comes back in place of an earlier ad.
            containerView.findViewById(RP.id(activity, "hucn_exit_iv")).setVisibility(View.GONE);
            containerView.findViewById(RP.id(activity, "hucn_exit_layout")).setVisibility(View.VISIBLE);
        }
    }
}
