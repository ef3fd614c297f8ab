/*
 * Drives the SDK's download centre against the test platform, which serves a 600000-byte file as
 * game.apk. Each test starts a download, either from the login ad or by opening the centre with a
 * name, url and size. It then follows the download's row, found by the URL used as its tag, and
 * checks the stored record in AppDBUtils, the saved file and what was handed to the system. A
 * download counts as done once an APK intent for the saved file has been launched and the stored
 * flag reads 1.
 */
package cn.selrilor.common.ui;

import static cn.selrilor.Pages.find;
import static cn.selrilor.Pages.openLoginPage;
import static cn.selrilor.Pages.startGame;
import static cn.selrilor.Pages.text;
import static cn.selrilor.Pages.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selrilor.common.controller.PageManager;
import cn.selrilor.common.db.AppDBUtils;
import cn.selrilor.common.download.DownloadService;
import cn.selrilor.common.model.AppInfo;
import cn.selrilor.common.utils.RP;
import cn.selrilor.example.ExampleGame;
import cn.selrilor.example.Host;
import cn.selrilor.sdk.URLs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** M4: the download centre, opened from the login page's ad, against the platform's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	private Host host;
	private ExampleGame game;
	/**
	 * setUp fills it from Random(7), so every run serves the same bytes and the saved file can be
	 * compared byte for byte.
	 */
	private final byte[] apk = new byte[600000];
	private String url;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		new Random(7).nextBytes(apk);
		host.server.files.put("game.apk", apk);
		// The same URL string is the row's tag, the key of the stored record and the key of the
		// running task.
		url = URLs.SERVER + "/files/game.apk";
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private View row(String id) {
		// The row is found by its tag, the URL, and then the child by resource name; this throws
		// if no row for the URL is on screen.
		return host.top().getWindow().getDecorView().findViewWithTag(url).findViewById(RP.id(game, id));
	}

	private File saved() {
		return new File(DownloadService.getInstance().getSavePath(game), "game.apk");
	}

	/** Waits for the finished file to be handed to the package installer. */
	private void awaitInstaller() throws Exception {
		host.idleUntil(() -> host.systemPages.stream()
				.anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType())));
		// The installer must be the last page launched, and it must open exactly the saved file.
		assertEquals(Uri.fromFile(saved()), host.systemPages.get(host.systemPages.size() - 1).getData());
		// Awaited separately because the installer can be open before the record's flag reads 1.
		host.idleUntil(() -> AppDBUtils.getAppInfoByUrl(game, url).getFlag() == 1);
	}

	@Test
	public void theLoginAdDownloadsAnAppThatIsPausedAndResumed() throws Exception {
		// Slows file serving so the download is still running when the test pauses it or stops the
		// server.
		host.server.fileRate = 50000;
		host.server.loginAdv = PlatformServer.json("image", "/images/ad.png", "downInfo", PlatformServer.json(
				"name", "示例应用", "iconUrl", "/images/app.png", "url", url, "byteSize", apk.length,
				"packageName", "com.example.app", "versionCode", 1));
		game = openLoginPage(host);
		View ad = view(host, "hucn_ad_iv");
		// The ad only counts once its image has made the view visible.
		host.idleUntil(() -> ad.getVisibility() == View.VISIBLE);
		ad.performClick();
		host.idle();
		assertEquals("示例应用", ((TextView) row("hucn_app_down_name")).getText().toString());

		// Progress reaches the row once the centre listens to the task.
		host.idleFor(1000);
		host.idleUntil(() -> ((ProgressBar) row("hucn_download_pb")).getProgress() > 0);
		assertEquals(View.VISIBLE, row("hucn_pause_tv").getVisibility());
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		row("hucn_pause_tv").performClick();
		host.idle();
		// Once DownloadService holds no task for the URL, the stored ranges are read.
		host.idleUntil(() -> DownloadService.getInstance().getTask(url) == null);
		assertEquals(game.getString(RP.string(game, "hucn_has_pause")), ((TextView) row("hucn_download_speed_tv")).getText().toString());
		long done = 0;
		// The record holds one entry per thread, separated by commas, each as
		// index|start|end|done, so field 3 is the bytes done. For
		// "0|0|299999|1500,1|300000|599999|0," the sum is 1500; split drops the trailing empty
		// piece.
		for (String thread : AppDBUtils.getAppInfoByUrl(game, url).getDownloadInfo().split(",")) {
			done += Long.parseLong(thread.split("\\|")[3]);
		}
		// A value strictly between 0 and 600000 proves the pause came mid-file.
		assertTrue(String.valueOf(done), done > 0 && done < apk.length);

		host.idleFor(1000);
		row("hucn_start_tv").performClick();
		host.idle();
		awaitInstaller();
		// After resuming, the file must equal the served bytes, so the resumed ranges joined with
		// no gap or overlap.
		assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
	}

	@Test
	public void aConnectionLostMidwayIsReported() throws Exception {
		host.server.fileRate = 50000;
		game = startGame(host);
		openCentre();
		host.idleFor(1000);
		host.idleUntil(() -> ((ProgressBar) row("hucn_download_pb")).getProgress() > 0);
		host.server.stop();
		// Stopping the platform mid-transfer must surface as this toast.
		host.idleUntil(() -> "网络数据异常，请重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aConnectionLostIsReportedOnceHoweverOftenThePlayerCameBack() throws Exception {
		host.server.fileRate = 50000;
		game = startGame(host);
		openCentre();
		// The player leaves at once and opens the centre again.
		host.top().onBackPressed();
		host.idleFor(1000);
		assertEquals(game, host.top());
		PageManager.go2Activity(game, null, DownloadCenterFragment.TAG);
		host.idle();
		// Each home-and-return cycle resumes the centre; the count check below demands a single
		// toast however many resumes there were.
		for (int i = 0; i < 3; i++) {
			host.pressHome();
			host.comeBack();
			host.idleFor(1000);
		}
		host.idleUntil(() -> ((ProgressBar) row("hucn_download_pb")).getProgress() > 0);
		int shown = ShadowToast.shownToastCount();
		host.server.stop();
		host.idleUntil(() -> "网络数据异常，请重试".equals(ShadowToast.getTextOfLatestToast()));
		host.idleFor(1000);
		// Exactly one more toast than before the server stopped, even after a further second for
		// any late duplicates.
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	/** Opens the download centre with the app as the login page's ad does. */
	private void openCentre() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("name", "示例应用");
		bundle.putString("url", url);
		bundle.putLong("size", apk.length);
		PageManager.go2Activity(game, bundle, DownloadCenterFragment.TAG);
		host.idle();
	}

	@Test
	public void aDownloadLeftHalfDoneResumesFromItsStoredRangesAndOpensOnceInstalled() throws Exception {
		game = startGame(host);
		// The first thread had done 1500 of its 300000 bytes, the second none.
		AppInfo info = new AppInfo(url, "", "示例应用", apk.length);
		// Two threads split the file into the inclusive ranges 0–299999 and 300000–599999, 300000
		// bytes each. Thread 0 has 1500 bytes done, so resuming fetches it from byte 1500 and
		// thread 1 from byte 300000.
		info.setDownloadInfo("0|0|299999|1500,1|300000|599999|0,");
		AppDBUtils.saveApp(game, info);
		byte[] marked = new byte[apk.length];
		// The first 1500 bytes are 7s rather than the served bytes, so a download that restarted
		// from 0 would overwrite them and fail the compare below.
		Arrays.fill(marked, 0, 1500, (byte) 7);
		try (RandomAccessFile file = new RandomAccessFile(saved(), "rw")) {
			file.write(marked);
		}

		openCentre();
		awaitInstaller();
		// The expected file is the served bytes with those 1500 marked bytes kept.
		System.arraycopy(marked, 0, apk, 0, 1500);
		assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));

		// Once the player has installed it, the centre's finished row opens the app.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.app";
		ShadowPackageManager packages = shadowOf(game.getPackageManager());
		// The archive info ties the saved file to the package name; installing it and adding a
		// launcher activity gives the row's button something to launch.
		packages.setPackageArchiveInfo(saved().getPath(), app);
		packages.installPackage(app);
		ComponentName main = new ComponentName(app.packageName, "com.example.app.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addActivityIfNotPresent(main);
		packages.addIntentFilterForActivity(main, launcher);
		PageManager.go2Activity(game, null, DownloadCenterFragment.TAG);
		host.idle();
		// 打开 on the finished row shows the centre sees the package as installed.
		assertEquals("打开", ((TextView) row("hucn_start_tv")).getText().toString());
		row("hucn_start_tv").performClick();
		host.idle();
		assertEquals(main, host.systemPages.get(host.systemPages.size() - 1).getComponent());

		// Finished downloads can be cleared from the list.
		assertEquals("已下载：(1)", text(host, "hucn_downloaded_count_tv"));
		view(host, "hucn_downloaded_count_clean_tv").performClick();
		// The clear button asks first; the dialog's confirm button is found by its text.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(dialog, Button.class, game.getString(RP.string(game, "hucn_confirm"))).performClick();
		host.idle();
		assertEquals(0, AppDBUtils.getAppInfos(game).size());
		// With no records left, the count area is hidden.
		assertEquals(View.GONE, view(host, "hucn_download_count_layout").getVisibility());
	}
}
