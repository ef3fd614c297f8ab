/*
 * Shows one gift from the fragment arguments and lets the user claim or copy its card number. If
 * the arguments mark the gift as already claimed, the button copies the stored card. Otherwise, a
 * positive remaining count lets the button request a card through HucnDataCenter, and zero or less
 * turns the button off. A successful request shows the card, switches the button to copy mode, and
 * puts the card into the host activity's result along with the id and fragment arguments.
 */
package cn.selrilor.common.ui;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.model.Response;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.AppHelper;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.utils.ToastUtil;

/**
 * Fragment for the gift detail screen. cardView and btn are kept as fields because the network
 * callback changes them after a claim.
 */
public class GiftDetailFragment extends HucnFragment {

    public final static String TAG = GiftDetailFragment.class.getName();
    private TextView cardView;
    private Button btn;

    @Override
    protected View initView() {
        setTitle(getString(RP.string(context, "hucn_gift_detail")));
        setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
        containerView = inflater.inflate(RP.layout(context, "hucn_gift_detail"), null);

        ImageView iv = (ImageView) containerView.findViewById(RP.id(context, "hucn_gift_particulars_image"));
        // Appending to a StringBuilder turns a missing argument into the text "null" rather than
        // failing.
        ImageLoader.getInstance(context).display(iv, new StringBuilder().append(mBundle.getString("icon")).toString());

        TextView nameView = (TextView) containerView.findViewById(RP.id(context, "hucn_gift_particulars_text"));
        nameView.setText(new StringBuilder().append(mBundle.getString("name")).toString());

        TextView contentView = (TextView) containerView.findViewById(RP.id(context, "hucn_gift_particulars_content"));
        contentView.setText(new StringBuilder().append(mBundle.getString("descrip")).toString());

        TextView methodView = (TextView) containerView.findViewById(RP.id(context, "hucn_gift_particulars_usage"));
        cardView = (TextView) containerView.findViewById(RP.id(context, "hucn_gift_particulars_card_text"));
        methodView.setText(new StringBuilder().append(mBundle.getString("use")).toString());

        btn = (Button) containerView.findViewById(RP.id(context, "hucn_gift_particulars_get"));
        // A missing "already" reads as false, so the gift is then treated as unclaimed.
        boolean already = mBundle.getBoolean("already");
        if (already) {
            btn.setText(getString(RP.string(context, "hucn_copy_card_no")));
            cardView.setText("卡号：" + mBundle.getString("card"));
            btn.setOnClickListener(new CopyListener(mBundle.getString("card")));
        } else {
            // "repart" holds the count left to hand out. It is 0 when missing, which shows the
            // sold-out text and turns the button off.
            int remaining = mBundle.getInt("repart");
            if (remaining > 0) {
                btn.setText(getString(RP.string(context, "hucn_get_card_no")));
                btn.setOnClickListener(getCodeListener);
            } else {
                btn.setText(getString(RP.string(context, "hucn_has_send_end")));
                btn.setClickable(false);
            }
        }

        return containerView;
    }

    private OnClickListener getCodeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            getCode();
        }
    };

    /**
     * Sends type, gameId and serverId from the arguments; missing ints read as 0. The view changes
     * only when the response holds a non-null first game card. Any other result leaves the button
     * in claim mode, so the user can tap again.
     */
    private void getCode() {
        int type = mBundle.getInt("type");
        int gameId = mBundle.getInt("gameId");
        int serverId = mBundle.getInt("serverId");
        HucnDataCenter.getInstance().getGameCard(context, new AjaxCallBack() {
            @Override
            public <T> void updateView(T result) {
                super.updateView(result);
                if (result instanceof Response) {
                    Response response = (Response) result;
                    if (response.getTotal() != null && response.getTotal().getGamecard() != null && response.getTotal().getGamecard().size() > 0) {
                        if (response.getTotal().getGamecard().get(0) != null) {
                            String code = response.getTotal().getGamecard().get(0).getCard();
                            cardView.setText("卡号：" + code);
                            btn.setText(getString(RP.string(context, "hucn_copy_card_no")));
                            btn.setOnClickListener(new CopyListener(code));
                            setForResult(code);
                        }
                    }
                }
            }
        }, gameId, serverId, type);
    }

    /**
     * Sets the result on the host activity with HUCNExtra.RESULTCODE. The extras echo the gift id
     * and fragment name from the arguments along with the new card.
     */
    private void setForResult(String code) {
        Intent data = new Intent();
        data.putExtra("id", mBundle.getInt("id"));
        data.putExtra("card", code);
        data.putExtra("fragment", mBundle.getString("fragment"));
        context.setResult(HUCNExtra.RESULTCODE, data);
    }

    /**
     * Holds the card text fixed when it is made, so each claim installs a new listener with its
     * own code.
     */
    private class CopyListener implements OnClickListener {
        private String text;

        public CopyListener(String text) {
            this.text = text;
        }

        @Override
        public void onClick(View v) {
            AppHelper.copyToBoard(context, text);
            ToastUtil.showMessage(context, getString(RP.string(context, "hucn_copy_card_no_success")));
        }
    }
}
