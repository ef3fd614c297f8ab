/*
 * Drives the SDK from an Activity that is also its listener. onCreate calls Init and onLoginClick
 * opens the SDK's login. LoginSuccess, cancelLogin and exitApp are the SDK's calls back into the
 * game. On LoginSuccess the game stores the user id, then reports the server, level and nickname
 * in that order. The public fields let a test driver poll what the SDK reported.
 */
package cn.selrilor.example;

import android.app.Activity;
import android.os.Bundle;

import cn.selrilor.sdk.HUCNSDkListener;
import cn.selrilor.sdk.HUCNSdk;

/**
 * A game that embeds the SDK, doing the host's part and no more: Init at start, Login from its
 * login button, ServerLogin once the player is in (and its role's level and name), the lifecycle
 * hooks, and GameExit on back.
 */
public class ExampleGame extends Activity implements HUCNSDkListener {

	/** The server the player enters after signing in. */
	public static final int SERVER_ID = 1;
	/** What the SDK told the game: the signed-in user id, and whether the player left. */
	public String userId;
	public boolean cancelled;
	/** The player's role on that server. */
	public int level = 1;
	public String nickName = "勇者";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HUCNSdk.getInstance().Init(this, this);
	}

	/** The game's own login button. */
	public void onLoginClick() {
		HUCNSdk.getInstance().Login(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HUCNSdk.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		HUCNSdk.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the activity closes only when the SDK calls exitApp.
		HUCNSdk.getInstance().GameExit();
	}

	@Override
	public void LoginSuccess(String userId, String sign, String timestamp) {
		System.out.println("game: LoginSuccess(" + userId + ", " + sign + ", " + timestamp + ")");
		this.userId = userId;
		// Runs only after userId is set, so the server, level and name are reported for a
		// signed-in user.
		HUCNSdk.getInstance().ServerLogin(SERVER_ID);
		HUCNSdk.getInstance().UpdateLevel(level);
		HUCNSdk.getInstance().UpdateNickName(nickName);
	}

	@Override
	public void cancelLogin() {
		System.out.println("game: cancelLogin()");
		cancelled = true;
	}

	@Override
	public void exitApp() {
		System.out.println("game: exitApp()");
		finish();
	}
}
