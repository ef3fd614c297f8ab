/*
 * Hosts a module in a white full-screen FrameLayout: initView reads the "module" name from the
 * launching intent, sets the container as the content view, and passes the name with the intent
 * extras to add. The module stays null when the extra is absent.
 */
package cn.selrilor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.selrilor.common.ui.base.BaseHucnActivity;

public class HucnActivity  extends BaseHucnActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode is used only when the caller sets "SOFT_INPUT_ADJUST_PAN" to true; otherwise
		// the window keeps its default soft input mode.
		if ((getIntent() != null)
				&& (getIntent().getBooleanExtra("SOFT_INPUT_ADJUST_PAN", false))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	protected void initView() {
		String module = null;
		if ((getIntent() != null)
				&& (getIntent().getStringExtra("module") != null)) {
			module = getIntent().getStringExtra("module");
		}
		this.container = new FrameLayout(this);
		this.container.setBackgroundColor(Color.WHITE);
		this.container.setId(1234567);
		setContentView(this.container);
		add(module, getIntent().getExtras() != null ? getIntent().getExtras()
				: null);
	}
}
