/*
 * Tests the account dialog on its own, shown over the example game, using the static switches of
 * `WtloginHelper` to make sign-ins fail or succeed. A sign-in reports the account and a key
 * through the callback given to `show`, which the tests keep in `signedIn`. The second test checks
 * that a signature kept from an earlier sign-in, once revoked, gives way to a typed password.
 */
package cn.selrilor.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import cn.selrilor.common.utils.RP;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import oicq.wlogin_sdk.request.WtloginHelper;

/** A7: the QQ account dialog over Tencent's wtlogin sign-in (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class HucnLoginDialogTest {
	private Host host;
	/**
	 * Written only by the sign-in callbacks, so it stays null while every attempt is refused.
	 */
	private String signedIn;

	@After
	public void tearDown() {
		// The accept switch is static and would carry into the next test, so it is reset here.
		WtloginHelper.setAccept(false);
		host.stop();
	}

	@Test
	public void refusedThenAcceptedSignIn() throws Exception {
		// There is no `@Before`, so each test makes its own host, and `tearDown` stops it.
		host = new Host();
		ExampleGame game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		HucnLoginDialog qq = new HucnLoginDialog(game);
		qq.show((account, key) -> signedIn = account + " " + key);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText account = (EditText) dialog.findViewById(RP.id(game, "hucn_login_account_tv"));
		EditText password = (EditText) dialog.findViewById(RP.id(game, "hucn_login_pass_tv"));

		account.setText("12345");
		password.setText("qqpass");
		dialog.findViewById(RP.id(game, "hucn_login_btn")).performClick();
		host.idle();
		// A refused sign-in shows the failure string, clears only the password field, and never
		// calls back.
		assertEquals(game.getString(RP.string(game, "hucn_tenpay_login_fail")), ShadowToast.getTextOfLatestToast());
		assertEquals("", password.getText().toString());
		assertNull(signedIn);

		WtloginHelper.setAccept(true);
		password.setText("qqpass");
		dialog.findViewById(RP.id(game, "hucn_login_btn")).performClick();
		host.idle();
		// The key handed to the callback is "@" followed by eight lowercase hex digits.
		assertTrue(signedIn, signedIn.matches("12345 @[0-9a-f]{8}"));

		// The same dialog opened again shows its form.
		host.idleFor(1000);
		// The dialog is reused after a wait, with a different callback, and must show its login
		// form again.
		qq.show((uin, key) -> signedIn = uin);
		assertTrue(dialog.findViewById(RP.id(game, "hucn_login_btn")).isShown());
	}

	@Test
	public void aRefusedStoredSignatureGivesWayToTheTypedPassword() throws Exception {
		host = new Host();
		ExampleGame game = host.start(ExampleGame.class, new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class));
		WtloginHelper.setAccept(true);
		new HucnLoginDialog(game).show((account, key) -> signedIn = account);
		((EditText) ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_login_account_tv"))).setText("12345");
		((EditText) ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_login_pass_tv"))).setText("qqpass");
		ShadowDialog.getLatestDialog().findViewById(RP.id(game, "hucn_login_btn")).performClick();
		host.idle();
		assertEquals("12345", signedIn);

		// The password was changed elsewhere: the kept signature is refused, the typed password is not.
		WtloginHelper.revokeSignatures();
		signedIn = null;
		new HucnLoginDialog(game).show((account, key) -> signedIn = account);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText password = (EditText) dialog.findViewById(RP.id(game, "hucn_login_pass_tv"));
		// The button is pressed with no password typed, so only the kept signature can be tried.
		// Its refusal leaves the password empty and sends no callback.
		dialog.findViewById(RP.id(game, "hucn_login_btn")).performClick();
		host.idle();
		assertEquals("", password.getText().toString());
		password.setText("qqpass");
		dialog.findViewById(RP.id(game, "hucn_login_btn")).performClick();
		host.idle();
		// The typed password still signs in after the signature was refused.
		assertEquals("12345", signedIn);
	}
}
