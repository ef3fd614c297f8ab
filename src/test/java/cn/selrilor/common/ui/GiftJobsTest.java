/*
 * Tests the gift list and detail pages against the test platform, with player1 signed in during
 * setUp. Gifts are added to game 1001 with their cards, and the platform's given map, keyed by
 * account id, records who holds which card. Rows are read through list.getChildAt, so indexes are
 * on-screen positions; these equal adapter positions only while the list sits at its top. The last
 * test checks icon caching across a process restart.
 */
package cn.selrilor.common.ui;

import static cn.selrilor.Pages.find;
import static cn.selrilor.Pages.signIn;
import static cn.selrilor.Pages.startGame;
import static cn.selrilor.Pages.text;
import static cn.selrilor.Pages.toast;
import static cn.selrilor.Pages.touch;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageLoader;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.utils.RP;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer.Account;
import platform.PlatformServer.Gift;

/** M3 gifts from the float menu; M5 the image loader's disk cache behind their icons. */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {
	private Host host;
	private ExampleGame game;
	private Account me;
	/**
	 * Set by openGifts; cell reads rows from it.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		me = host.server.addAccount("player1", "secret1");
		game = signIn(host, "player1", "secret1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Opens the gift list the way the float menu does, and waits for its rows on the screen. */
	private void openGifts(int rows) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putInt("gameId", 1001);
		bundle.putString("title", "礼包列表");
		PageManager.go2Activity(game, bundle, GiftsFragment.TAG);
		host.idle();
		list = find(host, ListView.class);
		// getCount counts adapter rows and getChildCount counts laid-out views; both must be ready
		// before rows can be read.
		host.idleUntil(() -> list.getCount() == rows && list.getChildCount() > 0);
	}

	private TextView cell(int row, String id) {
		return (TextView) list.getChildAt(row).findViewById(RP.id(game, id));
	}

	private String string(String name) {
		return game.getString(RP.string(game, name));
	}

	@Test
	public void cardsAreClaimedFromTheRowAndFromTheDetailPage() throws Exception {
		// Two cards for the starter gift and one for VIP, none given yet, so the first row shows 剩
		// 100%.
		host.server.addGift(1001, "新手礼包", "NEW-1", "NEW-2");
		Gift vip = host.server.addGift(1001, "VIP礼包", "VIP-1");
		openGifts(2);
		assertEquals("新手礼包", cell(0, "hucn_gift_item_name_tv").getText().toString());
		assertEquals("剩 100%", cell(0, "hucn_gift_item_percent_tv").getText().toString());
		assertEquals(string("hucn_get_card_no"), cell(0, "hucn_gift_item_get_tv").getText().toString());

		cell(0, "hucn_gift_item_get_tv").performClick();
		// Claiming hands out the first card, NEW-1, and the row swaps its get button for the card
		// text.
		host.idleUntil(() -> cell(0, "hucn_gift_item_content_tv").getText().toString().equals("卡号：NEW-1"));
		assertEquals(View.GONE, cell(0, "hucn_gift_item_get_tv").getVisibility());
		cell(0, "hucn_gift_item_copy_tv").performClick();
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the bare card number on the clipboard, without the 卡号： prefix.
		assertEquals("NEW-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(string("hucn_copy_card_no_success"), ShadowToast.getTextOfLatestToast());

		// The detail page claims the other one; back on the list its row shows the card.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.idle();
		assertEquals("VIP礼包", text(host, "hucn_gift_particulars_text"));
		view(host, "hucn_gift_particulars_get").performClick();
		host.idleUntil(() -> text(host, "hucn_gift_particulars_card_text").equals("卡号：VIP-1"));
		// The platform recorded VIP-1 against player1's id.
		assertEquals("VIP-1", vip.given.get(me.id));
		host.top().onBackPressed();
		host.idle();
		// The list, back in front, reflects the claim made on the detail page.
		assertEquals("卡号：VIP-1", cell(1, "hucn_gift_item_content_tv").getText().toString());
		assertEquals(View.VISIBLE, cell(1, "hucn_gift_item_copy_tv").getVisibility());
	}

	@Test
	public void aGiftWithNoCardsLeftCannotBeClaimed() throws Exception {
		// No cards left and one given to account 1, so the gift is sold out from the start: its
		// button shows hucn_has_send_end and cannot be clicked.
		host.server.addGift(1001, "限量礼包").given.put(1L, "LIM-1");
		Gift festival = host.server.addGift(1001, "节日礼包", "FES-1");
		openGifts(2);
		TextView soldOut = cell(0, "hucn_gift_item_get_tv");
		assertEquals(string("hucn_has_send_end"), soldOut.getText().toString());
		assertFalse(soldOut.isClickable());
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.idle();
		assertEquals(string("hucn_has_send_end"), text(host, "hucn_gift_particulars_get"));
		assertFalse(view(host, "hucn_gift_particulars_get").isClickable());
		host.top().onBackPressed();
		host.idle();

		// Someone takes the last card while the list is open.
		festival.given.put(1L, festival.cards.remove(0));
		cell(1, "hucn_gift_item_get_tv").performClick();
		toast(host, "礼包已领完");
		// A refused claim leaves the get button in place and records nothing for player1.
		assertEquals(View.VISIBLE, cell(1, "hucn_gift_item_get_tv").getVisibility());
		assertFalse(festival.given.containsKey(me.id));
	}

	@Test
	public void aSoldOutRowShownInTheViewOfATakenRowOffersNoCard() throws Exception {
		// player1 holds the first gift and the other 12 are sold out, so the taken row differs
		// from every row that can reuse its view.
		host.server.addGift(1001, "新手礼包").given.put(me.id, "NEW-1");
		for (int i = 1; i <= 12; i++) {
			host.server.addGift(1001, "限量礼包" + i).given.put(1L, "LIM-" + i);
		}
		openGifts(13);
		View taken = list.getChildAt(0);
		// A 150-pixel upward drag (400 to 250) scrolls the list; the following second lets the
		// scroll settle and views be recycled.
		touch(list, MotionEvent.ACTION_DOWN, 100, 400);
		touch(list, MotionEvent.ACTION_MOVE, 100, 300);
		touch(list, MotionEvent.ACTION_MOVE, 100, 250);
		touch(list, MotionEvent.ACTION_UP, 100, 250);
		host.idleFor(1000);
		// The view that showed the taken row now sits lower, so it has been bound to a sold-out
		// gift.
		assertTrue(list.indexOfChild(taken) > 0);
		TextView get = (TextView) taken.findViewById(RP.id(game, "hucn_gift_item_get_tv"));
		assertEquals(View.VISIBLE, get.getVisibility());
		assertEquals(string("hucn_has_send_end"), get.getText().toString());
		// The sold-out label and the hidden copy button prove none of the taken row's card state
		// stayed in the reused view.
		assertEquals(View.GONE, taken.findViewById(RP.id(game, "hucn_gift_item_copy_tv")).getVisibility());
	}

	@Test
	public void giftIconsComeFromTheDiskCacheInANewProcess() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 24×24 PNG lets the cached picture be told apart by its width later.
		Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		host.server.files.put("gift.png", png.toByteArray());
		host.server.addGift(1001, "新手礼包", "NEW-1").iconUrl = "/files/gift.png";
		openGifts(1);
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(RP.id(game, "hucn_gift_item_iv"));
		// Waits until the loader has set the image, which arrives as a TransitionDrawable.
		host.idleUntil(() -> icon.getDrawable() instanceof TransitionDrawable);
		// The cache file named for this URL with sizes 0, 0 must be on disk after the first load.
		String cached = ImageLoader.getInstance(game).getCacheFileName(game, "/files/gift.png", 0, 0);
		assertTrue(new File(cached).exists());

		// The platform no longer has the picture; the new process shows it from the disk at once.
		host.server.files.clear();
		// With the files cleared first, the new process can only show the icon from disk.
		host.restart();
		game = startGame(host);
		// Waits out the silent sign-in of the remembered player before the list is opened.
		host.idleFor(3000);
		host.idleUntil(() -> game.userId != null);
		openGifts(1);
		Object drawable = ((ImageView) list.getChildAt(0).findViewById(RP.id(game, "hucn_gift_item_iv"))).getDrawable();
		// A plain BitmapDrawable 24 wide, there as soon as the list appears, is the disk copy.
		assertTrue(String.valueOf(drawable), drawable instanceof BitmapDrawable);
		assertEquals(24, ((BitmapDrawable) drawable).getBitmap().getWidth());
	}
}
