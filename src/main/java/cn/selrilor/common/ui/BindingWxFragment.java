/*
 * Shows the screen titled by the hucn_binding_wx string: it sets that title and a back button
 * wired to goBack, inflates hucn_binding_wx_layout, and adds no listeners or other logic.
 */
package cn.selrilor.common.ui;

import android.view.View;

import cn.selrilor.common.ui.base.HucnFragment;
import cn.selrilor.common.utils.RP;

public class BindingWxFragment extends HucnFragment {

	public final static String TAG = BindingWxFragment.class.getName();

	@Override
	protected View initView() {
		setTitle(getString(RP.string(context, "hucn_binding_wx")));
		setLeftButton(RP.drawable(context, "hucn_btn_back"), goBack);
		containerView = inflater.inflate(RP.layout(context, "hucn_binding_wx_layout"), null);
		return containerView;
	}

}
