/*
 * Hosts a module the same way as HucnActivity, but in a transparent container so the module
 * appears over whatever lies behind it.
 */
package cn.selrilor.ui;

import android.graphics.Color;
import android.widget.FrameLayout;

import cn.selrilor.common.ui.base.BaseHucnActivity;

public class HucnDialogActivity extends BaseHucnActivity {
	protected void initView() {
		String module = null;
		if ((getIntent() != null)
				&& (getIntent().getStringExtra("module") != null)) {
			module = getIntent().getStringExtra("module");
		}
		this.container = new FrameLayout(this);
		// Fully transparent, so whatever lies behind shows through.
		this.container.setBackgroundColor(Color.TRANSPARENT);
		this.container.setId(1234567);
		setContentView(this.container);
		add(module, getIntent().getExtras() != null ? getIntent().getExtras()
				: null);
	}

	/**
	 * Closes through the base class's defaultFinish, then replaces the exit transition with the
	 * platform fade pair.
	 */
	public void finish() {
		super.defaultFinish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
