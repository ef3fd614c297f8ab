/*
 * Runs one scripted session as a JUnit test: start a Host, launch ExampleGame, wait for the SDK
 * config, sign in by tapping the register button twice, and wait for the server to record a
 * notice. Then it presses back and taps the exit dialog's button. Each step idles the Host so that
 * started pages open and finished ones close before the next check.
 */
package cn.selrilor.example;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.selrilor.common.controller.HucnDataCenter;
import cn.selrilor.common.utils.RP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the example game under Robolectric against the platform stand-in, and prints
 * what the game and the player see. Run with: mvn -B -q test -Dtest=ExampleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

	private Host host;

	/**
	 * Looks the view up by resource name in whichever page is on top now, and idles after the tap
	 * so any page it opens or closes is handled first.
	 */
	private void click(String id) throws Exception {
		View view = host.top().findViewById(RP.id(host.top(), id));
		System.out.println("player taps: " + id + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		view.performClick();
		host.idle();
	}

	@Test
	public void run() throws Exception {
		host = new Host();
		host.verbose = true;
		System.out.println("platform stand-in on " + host.server.getAddress());
		System.out.println("game starts: Init");
		final ExampleGame game = host.start(ExampleGame.class,
				new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		host.idleUntil(() -> HucnDataCenter.getInstance().getAppConfig() != null);
		System.out.println("SDK ready: " + HucnDataCenter.getInstance().getAppConfig().getAppName());

		System.out.println("game: Login");
		game.onLoginClick();
		host.idle();
		click("hucn_user_register_btn");
		// The second lookup happens after idle, so it finds the button in the page on top by then,
		// which may not be the first page.
		click("hucn_user_register_btn");
		host.idleUntil(() -> game.userId != null);

		host.idleUntil(() -> host.server.notices.size() > 0);
		System.out.println("platform heard: " + host.server.notices);
		// Lets 2.5 s of delayed main-looper messages run, in 100 ms steps, before the exit starts.
		host.idleFor(2500);

		System.out.println("player presses back in the game: GameExit");
		game.onBackPressed();
		host.idle();
		// The exit dialog is not an activity, so it is not on the Host stack; Robolectric's latest
		// dialog is used instead.
		Dialog exit = ShadowDialog.getLatestDialog();
		System.out.println("dialog shows: exit " + exit.isShowing());
		View exitButton = exit.findViewById(RP.id(game, "hucn_exit_btn"));
		System.out.println("player taps: exit");
		exitButton.performClick();
		host.idle();
		System.out.println("game finished: " + game.isFinishing());
		host.idleUntil(() -> host.server.notices.stream().anyMatch(n -> n.startsWith("exit")));
		System.out.println("platform heard: " + host.server.notices);
		host.stop();
	}
}
