/*
 * Lists the gifts of one game, chosen by the gameId in the fragment's bundle, and opens a detail
 * screen when a row is tapped. initView builds the ListView once and starts a single request whose
 * callback appends the returned records to the shared gifts list and refreshes the adapter. A tap
 * packs that gift's fields into a bundle and starts the detail screen for a result.
 * onActivityResult then finds the gift by id and stores the returned card, so the row updates
 * without a reload.
 */
package cn.selrilor.common.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selrilor.common.constans.HUCNExtra;
import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.model.Gift;
import cn.selrilor.common.model.GiftPageBean;
import cn.selrilor.common.model.GiftResponse;
import cn.selrilor.common.net.AjaxCallBack;
import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.DisplayUtils;
import cn.selrilor.common.utils.HucnValidate;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.adapter.GiftAdapter;

import java.util.ArrayList;
import java.util.List;

public class GiftsFragment extends HucnFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Class name used as the key that identifies this screen to PageManager and to the detail
     * screen.
     */
    public static final String TAG = GiftsFragment.class.getName();
    private List<Gift> gifts;
    private GiftAdapter adapter;
    private ListView mListView;
    /**
     * Number of records asked for in each request; page keeps its default 0, as nothing in this
     * class assigns it.
     */
    private int pageSize = 100;
    private int page;

    @Override
    protected View initView() {

        // Falls back to an empty title when the bundle has no title string.
        setTitle(mBundle.getString("title") == null ? "" : mBundle.getString("title"));
        setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);

        // The null check makes list creation and the data request run only on the first call, so
        // later calls return the same view with the gifts already loaded.
        if (mListView == null) {
            gifts = new ArrayList<Gift>();
            initListView();
            initData();
        }

        return mListView;
    }

    private void initListView() {
        adapter = new GiftAdapter(context, gifts);
        mListView = new ListView(context);
        mListView.setFadingEdgeLength(0);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#c2c2c2")));
        mListView.setDividerHeight(DisplayUtils.dp2Px(1));
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

    }

    private void initData() {
        int gameId = mBundle.getInt("gameId");
        // The callback adds records to gifts and refreshes the adapter; a response of another
        // type, or one with no page bean or no record list, leaves the list unchanged.
        HucnDataCenter.getInstance().getGiftsByGameId(context, new AjaxCallBack() {
            @Override
            public <T> void updateView(T t) {
                super.updateView(t);
                if (t instanceof GiftResponse) {
                    GiftPageBean pageBean = ((GiftResponse) t).getPageBean();
                    if (pageBean != null && pageBean.getRecordList() != null) {
                        gifts.addAll(pageBean.getRecordList());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }, gameId, page, pageSize, true);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item from the clicked view's adapter, which initListView set to a GiftAdapter,
        // so the cast holds.
        GiftAdapter ad = (GiftAdapter) parent.getAdapter();
        Gift gift = (Gift) ad.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("id", gift.getId());
        bundle.putString("name", gift.getName());
        bundle.putString("card", gift.getCard());
        bundle.putString("icon", gift.getIconUrl());
        bundle.putString("descrip", gift.getDescrip());
        bundle.putString("use", gift.getUse());
        bundle.putInt("repart", gift.getRePart());
        bundle.putBoolean("already", gift.isAlready());
        bundle.putInt("type", gift.getType());
        bundle.putInt("gameId", gift.getGameId());
        bundle.putInt("serverId", gift.getServerId());
        // Tells the detail screen which fragment opened it; that screen's answer comes back
        // through onActivityResult.
        bundle.putString("fragment", GiftsFragment.TAG);
        PageManager.go2ActivityForResult(context, bundle, GiftDetailFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HUCNExtra.REQUESTCODE && resultCode == HUCNExtra.RESULTCODE) {
            // A missing id reads as 0. Only a non-empty card counts: the first gift with the same
            // id is marked as taken and given the card, then the loop stops; with no match nothing
            // changes.
            int id = data.getIntExtra("id", 0);
            String code = data.getStringExtra("card");
            if (!HucnValidate.isEmpty(code)) {
                if (gifts != null) {
                    for (int i = 0; i < gifts.size(); i++) {
                        if (id == gifts.get(i).getId()) {
                            gifts.get(i).setAlready(true);
                            gifts.get(i).setCard(code);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    
                }
            }

        }
    }
}
