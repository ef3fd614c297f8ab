/*
 * Shows the logo centred in a full-screen layout and checks the network each time the fragment
 * resumes. With a connection it schedules a task for two seconds later. Without one it opens the
 * network settings dialog, and the check runs again on the next resume.
 */
package cn.selrilor.common.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.selrilor.common.net.NetWorkHelper;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.DialogUtils;
import cn.selrilor.common.utils.RP;

public class LogoFragment extends HucnFragment {

    public static final String TAG = LogoFragment.class.getName();

    @Override
    protected View initView() {
        LinearLayout layout = new LinearLayout(context);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(RP.drawable(context, "hucn_logo"));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        layout.addView(imageView, params);
        return layout;

    }

    @Override
    public boolean onKeyBack() {
        // Returns true for every back press, whatever the state.
        return true;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isNetOpen = NetWorkHelper.isNetworkAvailable(context);

        if (isNetOpen) {
            init();
        } else {
            //没有网络则弹出网络设置框
            DialogUtils.showSettingNetWorkDialog(context);
        }

    }

    private void init() {

        // The Handler binds to the looper of the thread running onResume, so the task runs on that
        // thread after 2 * 1000 = 2000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2 * 1000);
    }


}
