/*
 * Starts HucnActivity directly, with the module extra naming the page to show. Each test drives
 * the activity through setup and then drains the main looper, so work posted while the activity
 * starts has run before the checks. One test checks that the logo page's image shows. The other
 * removes the active network first and checks that a dialog is showing.
 */
package cn.selrilor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.selrilor.common.ui.LogoFragment;
import cn.selrilor.common.utils.RP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HucnActivityTest {

	private HucnActivity open(String module) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, HucnActivity.class).putExtra("module", module);
		HucnActivity activity = Robolectric.buildActivity(HucnActivity.class, intent).setup().get();
		// Draining the looper here runs work posted during create, start and resume, which the
		// page and the dialog checks below rely on.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void pageNamedByModuleIsShown() {
		HucnActivity activity = open(LogoFragment.TAG);
		// The page is the first child of the view with id 1234567, and the logo is the first child
		// of the page.
		ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(1234567)).getChildAt(0);
		ImageView logo = (ImageView) page.getChildAt(0);
		assertEquals(RP.drawable(activity, "hucn_logo"), shadowOf(logo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withoutNetworkTheSettingsDialogShows() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the activity must show a dialog, which the next lines
		// check.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(LogoFragment.TAG);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
