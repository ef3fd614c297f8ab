/*
 * Fetches an id code from the server as soon as the fragment attaches, and shows it in a layout
 * that stays hidden until the code arrives. An empty or "0" answer opens the phone dialer with the
 * support number and leaves the screen instead. The call button opens the same dialer.
 */
package cn.selrilor.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.sdk.DataCenter;

public class IdCodeFragment extends HucnFragment {

    public static final String TAG = IdCodeFragment.class.getName();

    private TextView codeView;

    @Override
    protected View initView() {
        containerView = inflater.inflate(RP.layout(context, "hucn_id_code_layout"), null);
        codeView = (TextView) containerView.findViewById(RP.id(context, "hucn_idcode_code_tv"));
        containerView.findViewById(RP.id(context, "hucn_idcode_close_btn")).setOnClickListener(goBack);
        containerView.findViewById(RP.id(context, "hucn_idcode_call_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        containerView.setVisibility(View.GONE);
        return containerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The request starts here, before initView runs, so the answer may come back before the
        // views exist.
        getIdCode();
    }

    private void getIdCode() {
        DataCenter.getInstance().getIdCode(context, new AjaxCallBack() {
            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                // The response is taken to be a String; a value of another type would throw
                // ClassCastException.
                String id = (String) t;
                initCodeView(id);
            }
        });
    }

    private void initCodeView(String id) {
        // 如果返回空则跳转电话客服
        if (HucnValidate.isEmpty(id) || "0".equals(id)) {
            call();
            context.onBackPressed();
        } else {
            // If the views are not built yet, the code is not shown and the layout stays hidden.
            if (codeView == null || containerView == null) {
                return;
            }
            containerView.setVisibility(View.VISIBLE);
            codeView.setText(id);
        }
    }

    /**
     * 拨打电话
     */
    private void call() {
        String mobile = getString(RP.string(context, "hucn_kefu_detail_mobile_no"));
        // ACTION_DIAL only fills the number into the dialer; the user still has to place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
