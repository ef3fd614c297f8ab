/*
 * Drives the message list and the chat pages through a Host and its in-memory platform server
 * under Robolectric, then checks both what the screens show and what the server's message store
 * holds afterwards. Each test starts from a fresh Host with one signed-in account, seeds accounts
 * and messages on the server, opens a page through PageManager and feeds it taps, swipes and pulls
 * as synthetic touch events. Waiting is done by idling the host until a condition holds or for a
 * fixed span, so asserts run only after loading has settled. The nested Gallery provider answers
 * picture queries with no file path column, and tearDown stops the host after every test.
 */
package cn.selrilor.common.ui;

import static cn.selrilor.Pages.click;
import static cn.selrilor.Pages.find;
import static cn.selrilor.Pages.signIn;
import static cn.selrilor.Pages.text;
import static cn.selrilor.Pages.texts;
import static cn.selrilor.Pages.touch;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilor.common.bitmap.ImageUtils;
import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.utils.HtmlRegexpUtil;
import cn.selrilor.common.utils.RP;
import cn.selrilor.common.view.HucnChatView;
import cn.selrilor.common.view.HucnScrollView;
import cn.selrilor.common.view.PullToRefreshView;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.sdk.URLs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer.Account;

/** M1, M2: the message centre and the chat, opened as the float menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	/**
	 * Recreated for every test in setUp, so no server data or open page carries over from one test
	 * to the next.
	 */
	private Host host;
	private ExampleGame game;
	/**
	 * The signed-in account; its id is the uid the message pages load for, and tests change its
	 * password or photo to steer the server.
	 */
	private Account me;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		me = host.server.addAccount("player1", "secret1");
		// signIn returns the game activity once signed in; every page in these tests is opened
		// from it.
		game = signIn(host, "player1", "secret1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Every text shown in the chat view, in the order texts returns them; tests wait on and assert
	 * against this list.
	 */
	private List<String> chat() {
		return texts(find(host, HucnChatView.class));
	}

	/** Opens the chat the way the float menu's customer-service entry does. */
	private void openServiceChat() throws Exception {
		Bundle bundle = new Bundle();
		// touid 1 is the other side of this chat: messages seeded with from or to set to 1 are the
		// ones the chat shows.
		bundle.putLong("touid", 1);
		bundle.putLong("uid", me.id);
		// With showTip set the chat shows hucn_chat_message_tip_tv, which the send test checks is
		// visible.
		bundle.putBoolean("showTip", true);
		bundle.putString("url", me.photoUrl);
		bundle.putString("username", "客服");
		PageManager.go2Activity(game, bundle, MessageDetailsFragment.TAG);
		// Returns only once the chat view holds some text, so callers can look up its rows
		// straight away.
		host.idleUntil(() -> chat().size() > 0);
	}

	@Test
	public void conversationsOpenOnATapAndGoOnALeftSwipe() throws Exception {
		Account friend = host.server.addAccount("friend1", "pw");
		Account other = host.server.addAccount("friend2", "pw");
		// Three messages in two conversations; the newest, from me to friend2, puts friend2's
		// conversation in row 0 with that message as its preview.
		host.server.addMessage(friend.id, me.id, "你好");
		host.server.addMessage(other.id, me.id, "在吗");
		host.server.addMessage(me.id, other.id, "在");
		PageManager.go2MessageListFragment(game, me.id);
		host.idle();
		ListView list = find(host, ListView.class);
		// The list fills asynchronously; two rows means one per conversation, not one per message.
		host.idleUntil(() -> list.getChildCount() == 2);
		assertEquals(List.of("friend2", "在"), texts(list.getChildAt(0)).subList(0, 2));
		assertEquals(List.of("friend1", "你好"), texts(list.getChildAt(1)).subList(0, 2));
		// The flag is hidden on the conversation whose last message is mine and shown on
		// friend1's, whose only message is incoming.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(RP.id(game, "hucn_message_flag")).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(RP.id(game, "hucn_message_flag")).getVisibility());

		// Centre of row 0 in list coordinates; a down and an up at the same point count as a tap
		// that opens the chat.
		float y = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		host.idleUntil(() -> chat().contains("在吗"));
		assertEquals("friend2", text(host, "hucn_title_tv"));
		host.top().onBackPressed();
		host.idle();

		View row = list.getChildAt(1);
		y = row.getTop() + row.getHeight() / 2f;
		// Down at x 200 and up at x 100 is a 100-pixel leftward move, which reveals the row's
		// delete button instead of opening the chat.
		touch(list, MotionEvent.ACTION_DOWN, 200, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		host.idle();
		View delete = row.findViewById(RP.id(game, "hucn_delete_btn"));
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting removes both sides of friend1's conversation, leaving the two messages of
		// friend2's.
		host.idleUntil(() -> host.server.messages.size() == 2);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(host.server.messages.stream().noneMatch(m -> m.from == friend.id || m.to == friend.id));
	}

	@Test
	public void conversationsScrollOpenOnATapThatMovesAndGoAfterALongPress() throws Exception {
		// Twelve conversations are more than the list shows at once, so it can scroll.
		for (int i = 1; i <= 12; i++) {
			host.server.addMessage(host.server.addAccount("friend" + i, "pw").id, me.id, "消息" + i);
		}
		PageManager.go2MessageListFragment(game, me.id);
		host.idle();
		ListView list = find(host, ListView.class);
		host.idleUntil(() -> list.getChildCount() > 0);
		// Dragging up from y 400 to 100 scrolls the list down; the one-second idle lets the scroll
		// settle before the position is checked.
		touch(list, MotionEvent.ACTION_DOWN, 100, 400);
		touch(list, MotionEvent.ACTION_MOVE, 100, 300);
		touch(list, MotionEvent.ACTION_MOVE, 100, 100);
		touch(list, MotionEvent.ACTION_UP, 100, 100);
		host.idleFor(1000);
		assertTrue(list.getFirstVisiblePosition() > 0);

		View row = list.getChildAt(1);
		String name = texts(row).get(0);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		// The up lands two pixels right and one down from the down, and the row still opens, so a
		// small move still counts as a tap.
		touch(list, MotionEvent.ACTION_UP, 102, y + 1);
		host.idleFor(200);
		assertEquals(name, text(host, "hucn_title_tv"));
		host.top().onBackPressed();
		host.idle();

		Activity page = host.top();
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		// Holding for a second before lifting is a long press: it shows a confirm dialog and the
		// same page stays on top.
		host.idleFor(1000);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		host.idleFor(100);
		assertEquals(page, host.top());
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "确认").performClick();
		// Confirming deletes that conversation's only message, so 11 of 12 remain on the server
		// and in the list.
		host.idleUntil(() -> host.server.messages.size() == 11);
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void leavingTheConversationsBeforeTheyArriveIsSafe() throws Exception {
		host.server.addMessage(host.server.addAccount("friend1", "pw").id, me.id, "你好");
		// The server's monitor is held while the page opens and is finished, so a server that
		// synchronises on itself cannot answer until the page is gone.
		synchronized (host.server) {
			PageManager.go2MessageListFragment(game, me.id);
			host.idle();
			host.top().finish();
			host.idle();
		}
		// Once released, the answer reaches a finished page; the test asks only that the loading
		// dialog closes and the game is back on top.
		host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(game, host.top());
	}

	@Test
	public void pullingUpAtTheEndOfTheConversationsLoadsTheNextPage() throws Exception {
		// 23 conversations make a first page of 20 and a second of 3.
		for (int i = 1; i <= 23; i++) {
			host.server.addMessage(host.server.addAccount("friend" + i, "pw").id, me.id, "消息" + i);
		}
		PageManager.go2MessageListFragment(game, me.id);
		host.idle();
		ListView list = find(host, ListView.class);
		host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		// The list must sit at its last row before an upward drag on the PullToRefreshView counts
		// as a pull-up.
		list.setSelection(19);
		host.idle();
		View pull = find(host, PullToRefreshView.class);
		touch(pull, MotionEvent.ACTION_DOWN, 50, 400);
		touch(pull, MotionEvent.ACTION_MOVE, 50, 360);
		touch(pull, MotionEvent.ACTION_MOVE, 50, 20);
		touch(pull, MotionEvent.ACTION_UP, 50, 20);
		host.idleUntil(() -> list.getAdapter().getCount() == 23);
	}

	@Test
	public void serviceChatSendsTextPollsForAnswersAndCopiesOrDeletesOne() throws Exception {
		// An earlier question from me, so the chat opens with content and the reply typed below
		// becomes server message index 1.
		host.server.addMessage(me.id, 1, "充值没到账");
		openServiceChat();
		assertEquals(View.VISIBLE, view(host, "hucn_chat_message_tip_tv").getVisibility());
		((EditText) view(host, "hucn_reply_ev")).setText("订单号 123");
		view(host, "hucn_reply_btn").performClick();
		// The input clears once the send has gone through, after which the server holds the sent
		// text.
		host.idleUntil(() -> ((EditText) view(host, "hucn_reply_ev")).getText().length() == 0);
		assertEquals("订单号 123", host.server.messages.get(1).content);

		host.server.addMessage(1, me.id, "已为您补发");
		// The chat polls for new messages; ten idle seconds give it time to fetch the answer,
		// which the server then has marked read.
		host.idleFor(10000);
		host.idleUntil(() -> chat().contains("已为您补发"));
		assertTrue(host.server.messages.get(2).read);
		// The poll goes on after the player has been away from the game.
		host.pressHome();
		host.idleFor(10000);
		host.comeBack();
		host.server.addMessage(1, me.id, "还在吗");
		host.idleFor(30000);
		host.idleUntil(() -> chat().contains("还在吗"));

		TextView sent = find(find(host, HucnChatView.class), TextView.class, "订单号 123");
		sent.performLongClick();
		// Item 0 of the long-press menu copies the text to the clipboard; item 1 deletes the
		// message.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("订单号 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		sent.performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Deleting index 1 leaves three messages, so the service answer moves down to index 1.
		host.idleUntil(() -> host.server.messages.size() == 3);
		assertFalse(chat().contains("订单号 123"));
		assertEquals("已为您补发", host.server.messages.get(1).content);
	}

	@Test
	public void anImageFromTheGalleryIsUploadedAndSentAgainAfterAFailure() throws Exception {
		openServiceChat();
		File picture = new File(game.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 30 by 20 PNG, so the picked URI points at a readable image file.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity chat = host.top();
		click(host, "hucn_reply_img_btn");
		// systemPages records intents sent outside the app; the newest is the gallery request.
		Intent gallery = host.systemPages.get(host.systemPages.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Hands the file back as the gallery's result, which opens the preview page whose title
		// button sends it.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		host.idle();
		// The session has run out by the time the preview page sends it: the upload fails.
		me.password = "changed";
		host.server.sessionUsers.clear();
		click(host, "hucn_title_right_btn");
		assertEquals(chat, host.top());
		View image = chat.findViewById(RP.id(chat, "hucn_chating_iv"));
		// The progress icon sits in the same row as the image, found two parents up from it.
		ImageView progress = ((View) image.getParent().getParent()).findViewById(RP.id(chat, "hucn_chating_upload_progress"));
		int warn = RP.drawable(chat, "hucn_icon_warn");
		// A failed upload swaps the progress icon for the warning drawable and leaves it without
		// an animation.
		host.idleUntil(() -> shadowOf(progress.getDrawable()).getCreatedFromResId() == warn);
		assertEquals(null, progress.getAnimation());

		me.password = "secret1";
		// With the old password back, tapping the warning icon sends the upload again; the icon
		// hides once it succeeds.
		progress.performClick();
		host.idleUntil(() -> progress.getVisibility() == View.GONE);
		// The server names the first stored file upload1.png, and the message sent is an img tag
		// pointing at it.
		assertEquals("<img src=\"" + URLs.SERVER + "/files/upload1.png\" />", host.server.messages.get(0).content);
		assertTrue(host.server.files.get("upload1.png").length > 0);
		assertTrue(((ImageView) image).getDrawable() != null);
	}

	/** A gallery whose provider gives no file path for a picture: no row at "/gone", no path column otherwise. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// For /gone the cursor has the caller's columns but no row; every other URI gets one
			// row holding only a display name.
			if (uri.getPath().equals("/gone")) {
				return new MatrixCursor(columns);
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
			cursor.addRow(new Object[] { "1.png" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPictureTheGalleryGivesNoFileForLeavesTheChatAsItWas() throws Exception {
		// Registers Gallery for the authority gallery.example, so the content URIs below resolve
		// to it.
		Robolectric.setupContentProvider(Gallery.class, "gallery.example");
		openServiceChat();
		Activity chat = host.top();
		click(host, "hucn_reply_img_btn");
		Intent gallery = host.systemPages.get(host.systemPages.size() - 1);
		// Neither a row without a path column nor an empty result may open a preview page: the
		// chat stays on top each time.
		for (String picture : new String[] { "content://gallery.example/1", "content://gallery.example/gone" }) {
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture)));
			host.idle();
			assertEquals(chat, host.top());
		}
	}

	@Test
	public void theChatShowsAnImageTagWithoutASlashAndTheDefaultForAnAvatarTheServerLacks() throws Exception {
		// A relative photo URL the server has no file for, so the avatar has to fall back to the
		// default drawable.
		me.photoUrl = "/photos/player1.png";
		host.server.addMessage(me.id, 1, "在吗");
		// An img tag closed by > without a slash must still show as an image view in the chat.
		host.server.addMessage(1, me.id, "<img src=\"" + URLs.SERVER + "/images/a.png\">");
		openServiceChat();
		assertNotNull(find(host, HucnChatView.class).findViewById(RP.id(game, "hucn_chating_iv")));
		ViewGroup row = (ViewGroup) find(find(host, HucnChatView.class), TextView.class, "在吗").getParent().getParent();
		// For this row the avatar is taken as the row's last child.
		ImageView avatar = (ImageView) row.getChildAt(row.getChildCount() - 1);
		int fallback = RP.drawable(game, "hucn_default_avator");
		host.idleUntil(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == fallback);
	}

	@Test
	public void anImageViewNotYetLaidOutGivesNoBytes() {
		// A new ImageView has been neither measured nor given a drawable; getBytesFromImageView
		// returns null for it.
		assertNull(ImageUtils.getBytesFromImageView(new ImageView(game)));
	}

	@Test
	public void aTagTurnsIntoItsAttributeValueAlone() {
		// The $5 in the href checks that the value is inserted literally rather than read as a
		// group reference; the tag and its other attributes are dropped.
		assertEquals("看[http://a/b?p=$5]吧",
				HtmlRegexpUtil.replaceHtmlTag("看<a class=\"c\" href=\"http://a/b?p=$5\">吧", "a", "href", "[", "]"));
	}

	@Test
	public void pullingDownLoadsOlderPagesUntilTheLast() throws Exception {
		for (int i = 1; i <= 25; i++) {
			// Odd i go from service to me, even i from me to service, added in order 1 to 25.
			host.server.addMessage(i % 2 == 0 ? me.id : 1, i % 2 == 0 ? 1 : me.id, "第" + i + "条");
		}
		openServiceChat();
		// Opening shows the newest messages, 23 to 25 among them, but not 22; the first pull
		// reaches back to 6, the second to 1.
		assertTrue(chat().containsAll(List.of("第23条", "第24条", "第25条")));
		assertFalse(chat().contains("第22条"));

		pull();
		host.idleUntil(() -> chat().contains("第6条"));
		assertFalse(chat().contains("第5条"));
		// Loading an older page adds messages without repeating any already shown.
		assertEquals(1, chat().stream().filter("第23条"::equals).count());
		pull();
		host.idleUntil(() -> chat().contains("第1条"));
		assertTrue(chat().contains("已加载全部历史记录"));
		pull();
		// A pull after the last page adds no second end-of-history marker.
		assertEquals(1, chat().stream().filter("已加载全部历史记录"::equals).count());
	}

	/** A finger drags the chat, scrolled to its top, down well past the header and lets go. */
	private void pull() throws Exception {
		View pull = find(host, PullToRefreshView.class);
		// The pull only starts with the scroll view at its top, so it is scrolled there first.
		find(host, HucnScrollView.class).scrollTo(0, 0);
		touch(pull, MotionEvent.ACTION_DOWN, 50, 20);
		touch(pull, MotionEvent.ACTION_MOVE, 50, 60);
		// 480 pixels below the down point, far past the header's height, so the release triggers
		// loading.
		touch(pull, MotionEvent.ACTION_MOVE, 50, 500);
		touch(pull, MotionEvent.ACTION_UP, 50, 500);
		host.idle();
	}
}
