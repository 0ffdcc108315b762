/*
 * Robolectric tests that start the app the way Android would, through launcher and push intents,
 * broadcasts, key presses, web view callbacks and activity results. They check what follows on
 * screen and in started intents, toasts, logs and files. Each test runs against the BackEndServer
 * from startBackEnd; tests that need another offered version close it and open their own in
 * try-with-resources. Tabs are addressed by index, with 2 as the centre tab that the launcher
 * opens.
 */
package cn.normevik.kinglex;

import static cn.normevik.kinglex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.jpush.android.service.WakedResultReceiver;
import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.activity.Net404Activity;
import cn.normevik.kinglex.backend.BackEndServer;
import cn.normevik.kinglex.js.JSInterface;
import cn.normevik.kinglex.sys.SysApplication;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What the app does, each from where Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	/**
	 * startBackEnd replaces this for each test; tests that offer a different version close it
	 * first.
	 */
	private BackEndServer server;

	/** The back end offers the installed version: no update unless a test offers a newer one. */
	@Before
	public void startBackEnd() throws Exception {
		// Offering versionCode() itself, not a higher number, is what keeps the update dialog
		// away; the empty array leaves no apk bytes to download.
		server = new BackEndServer(versionCode(), "1.0", new byte[0]);
	}

	@After
	public void stopBackEnd() {
		server.close();
	}

	@Test
	public void launchAsksStorageOpensHomeInCentreTabAndIdlesOtherTabsIn() {
		// The storage question comes first; accepting it and idling lets the activity request both
		// storage permissions.
		MainActivity activity = launch(launcher());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The push SDK must already have a device id when the page loads, because the centre URL
		// carries it: kinglex_url, then jump=0, the manufacturer, the supplier and that id.
		String deviceId = SysApplication.pushService.getDeviceId();
		assertNotNull(deviceId);
		assertEquals(app().getString(R.string.kinglex_url) + "&jump=0&mobileBrand=" + Build.MANUFACTURER
				+ "&supplier=ali&deviceId=" + deviceId, loaded(activity, 2));
		assertEquals(View.VISIBLE, tab(activity, 2).getVisibility());
		// Only the centre tab is checked on launch; tabs 0, 1 and 3 are checked only after three
		// more looper passes.
		for (int i = 0; i < 3; i++) {
			idle();
		}
		assertNotNull(tab(activity, 0));
		assertNotNull(tab(activity, 1));
		assertNotNull(tab(activity, 3));
	}

	@Test
	public void extrasChooseTheTab() {
		// A jump extra of 1 brings tab 1 to the front with jump=1 in its URL. A url extra is
		// loaded under host(): the home main page goes to tab 0, and any other page, such as the
		// case view here, goes to tab 1.
		MainActivity dynamic = launch(main().putExtra("jump", "1"));
		assertEquals(1, front(dynamic));
		assertTrue(loaded(dynamic, 1).startsWith(app().getString(R.string.kinglex_url) + "&jump=1&"));
		MainActivity home = launch(main().putExtra("url", "app_home_main.action?id=7"));
		assertEquals(0, front(home));
		assertEquals(host() + "app_home_main.action?id=7", loaded(home, 0));
		MainActivity other = launch(main().putExtra("url", "app_case_view.action?id=7"));
		assertEquals(1, front(other));
		assertEquals(host() + "app_case_view.action?id=7", loaded(other, 1));
	}

	@Test
	public void inPageLinksDialerHistoryScriptAndHistoryBackAcrossTabs() {
		MainActivity activity = launch(launcher());
		WebView centre = tab(activity, 2);
		// The app handles a tel: link itself (true) rather than loading it.
		assertTrue(client(centre).shouldOverrideUrlLoading(centre, "tel:10086"));
		shadowOf(app()).getNextStartedActivity(); // the permission request, started last
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		shadowOf(centre).pushEntryToHistory(loaded(activity, 2)); // the web view's own history, as a real load adds
		// An ordinary page link stays in the centre tab, while the home main page switches the
		// front to tab 0 and loads there.
		client(centre).shouldOverrideUrlLoading(centre, host() + "app_case_view.action?id=1");
		shadowOf(centre).pushEntryToHistory(host() + "app_case_view.action?id=1");
		assertEquals(host() + "app_case_view.action?id=1", loaded(activity, 2));
		client(centre).shouldOverrideUrlLoading(centre, host() + "app_home_main.action");
		WebView home = tab(activity, 0);
		assertEquals(0, front(activity));
		assertEquals(host() + "app_home_main.action", loaded(activity, 0));

		// When tab 0 finishes its page, the activity loads a javascript: URL into it that sets the
		// page's history length to 2 and names the centre tab's case view as the last page.
		client(home).onPageFinished(home, host() + "app_home_main.action");
		String script = loaded(activity, 0);
		assertTrue(script, script.startsWith("javascript:") && script.contains("window.history.length=2;")
				&& script.contains("window.webViewLastPage='" + host() + "app_case_view.action?id=1'"));

		// The CONSTANTS_GO_BACK link returns to the tab of the last page and swaps which web view
		// is visible.
		client(home).shouldOverrideUrlLoading(home, host() + "CONSTANTS_GO_BACK");
		assertEquals(2, front(activity));
		assertEquals(host() + "app_case_view.action?id=1", centre.getUrl()); // the centre tab already shows that page
		assertEquals(View.VISIBLE, centre.getVisibility());
		assertEquals(View.INVISIBLE, home.getVisibility());
	}

	@Test
	public void backOnTheIndexPageExitsOnTheSecondPress() {
		MainActivity activity = launch(launcher());
		// Both presses are consumed (true); the first only shows the press-again-to-exit toast,
		// and the second finishes the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedLoadOpensNet404WhichRetriesOnlyWithNetwork() {
		MainActivity activity = launch(launcher());
		WebView centre = tab(activity, 2);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the activity answers the failed load with the
		// no-network toast and starts Net404Activity.
		client(centre).onReceivedError(centre, -2, "net::ERR_INTERNET_DISCONNECTED", loaded(activity, 2));
		assertEquals(app().getString(R.string.notnet), ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(Net404Activity.class.getName(), started.getComponent().getClassName());

		Net404Activity page = Robolectric.buildActivity(Net404Activity.class, started).setup().get();
		ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
		// With no active network, the refresh starts nothing and shows a second toast, making two
		// in all with the one from the failed load.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		page.findViewById(R.id.layout_shuaxin).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(2, ShadowToast.shownToastCount());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		page.findViewById(R.id.layout_shuaxin).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// Two back presses on the error page finish both the page and the MainActivity that opened
		// it.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(page.isFinishing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionOffersDownloadFromMarketOrWebsite() throws Exception {
		server.close();
		try (BackEndServer newer = new BackEndServer(versionCode() + 1, "1.1", new byte[0])) {
			launch(launcher());
			AlertDialog update = updateDialog();
			// waitFor keeps going while its lambda gives null; here it waits until the app has
			// stored 1.1 as the last offered version.
			waitFor(() -> "1.1".equals(SysApplication.getInstance(app()).getAppLastVersion()) ? true : null);
			// With no app market installed, accepting the update opens the download URL for
			// kinglex_1.1.apk.
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(Uri.parse(app().getString(R.string.kinglex_app_download_url) + "kinglex_1.1.apk"),
					shadowOf(app()).getNextStartedActivity().getData());

			// Once a market app that answers both the markets query and this package's details
			// link is added, the same button opens the market details page instead.
			addMarket(marketsIntent());
			Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app().getPackageName()));
			addMarket(details.setPackage("com.example.market"));
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void downloadInAppShowsProgressAndOffersTheCheckedApk() throws Exception {
		// The seeded random payload lets the saved file be compared byte for byte with what the
		// server sent.
		byte[] apk = new byte[5000];
		new java.util.Random(7).nextBytes(apk);
		server.close();
		try (BackEndServer newer = new BackEndServer(versionCode() + 1, "1.1", apk)) {
			// This test passes 1 here; aDownloadedApkSignedByAnotherKeyIsDeletedAndNotOffered
			// passes 2 and sees the file deleted instead of offered.
			File saved = prepareDownload(app().getPackageName(), (byte) 1);
			addMarket(marketsIntent());
			ProgressDialog progress = downloadInApp();
			Intent install = waitFor(() -> shadowOf(app()).getNextStartedActivity());

			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			// The apk is offered through a content URI from the app's file provider, with the apk
			// MIME type and a read grant, and the progress dialog ends at 100 and is dismissed.
			assertEquals("content://cn.normevik.kinglex.fileprovider/kinglex/kinglex.apk", install.getDataString());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			assertEquals(100, progress.getProgress());
			assertFalse(progress.isShowing());

			// A second MainActivity (e.g. opened from a push) binds the same service: its download shows progress too.
			ProgressDialog second = downloadInApp();
			waitFor(() -> shadowOf(app()).getNextStartedActivity());
			assertEquals(100, second.getProgress());
		}
	}

	@Test
	public void openedNotificationStartsMainWithItsPageAndPopupPathReachesOnSysNoticeOpened() {
		// A notification-opened broadcast with pushType 110 starts MainActivity, which opens tab 1
		// on the schedule index page.
		app().sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app().getPackageName())
				.putExtra("title", "开庭").putExtra("summary", "明天").putExtra("extraMap", "{\"pushType\":\"110\"}"));
		idle();
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		MainActivity activity = launch(started);
		assertEquals(1, front(activity));
		assertEquals(host() + "app_schedule_index.action", loaded(activity, 1));

		// A launch that carries the popup extras instead logs the title, the summary and the
		// extras parsed into a map.
		launch(main().putExtra(AndroidPopupActivity.EXTRA_TITLE, "开庭").putExtra(AndroidPopupActivity.EXTRA_SUMMARY, "明天")
				.putExtra(AndroidPopupActivity.EXTRA_EXT, "{\"pushType\":\"110\"}"));
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(
				"OnAliPushSysNoticeOpened, title: 开庭, content: 明天, extMap: {pushType=110}")));
	}

	@Test
	public void pagePicksPhotosAndFileChooserGetsItsUri() throws Exception {
		MainActivity activity = launch(launcher());
		WebView centre = tab(activity, 2);
		((JSInterface) shadowOf(centre).getJavascriptInterface("android")).choosePhotograph(9);
		idle();
		// choosePhotograph(9) starts the picture selector for CHOOSE_REQUEST, and that activity
		// must be able to lay itself out from the intent.
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PictureConfig.CHOOSE_REQUEST, picker.requestCode);
		assertNotNull(Robolectric.buildActivity(PictureSelectorActivity.class, picker.intent).setup().get()
				.findViewById(com.luck.picture.lib.R.id.container));
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		LocalMedia media = new LocalMedia();
		media.setPath(Uri.fromFile(photo).toString());
		media.setMimeType("image/jpeg");
		// A picked JPEG of bytes 1, 2, 3 reaches the page as a data URI: 0x010203 splits into the
		// 6-bit values 0, 16, 8 and 3, which base64 writes as AQID.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
		idle();
		assertEquals("javascript:transferPhotograph([\"data:image/jpeg;base64,AQID\"])",
				shadowOf(centre).getLastEvaluatedJavascript());

		// The array cell lets the lambda store the chosen URIs, because a lambda can capture only
		// effectively final locals.
		Uri[][] chosen = new Uri[1][];
		ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
		shadowOf(centre).getWebChromeClient().onShowFileChooser(centre, callback, null);
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/1");
		// A file-chooser result with its data set is handed to the page's callback as a
		// one-element array.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, chosen[0]);
	}

	@Test
	public void pageSharesALinkAndAConfigurationChangeClosesThePanel() {
		MainActivity activity = launch(launcher());
		((JSInterface) shadowOf(tab(activity, 2)).getJavascriptInterface("android"))
				.shareLink(host() + "app_case_view.action?id=1", "案件", "详情");
		idle();
		// shareLink opens a dialog titled with its second argument, and a configuration change
		// dismisses it.
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(panel.isShowing());
		assertEquals("案件", String.valueOf(shadowOf(panel).getTitle()));
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		assertFalse(panel.isShowing());
	}

	@Test
	public void wakeBroadcastReachesTheReceiver() {
		// The wake broadcast reaches WakedResultReceiver, which logs the wake type it was sent.
		app().sendBroadcast(new Intent(WakedResultReceiver.ACTION_WAKED).setPackage(app().getPackageName())
				.putExtra(WakedResultReceiver.EXTRA_WAKE_TYPE, 2));
		idle();
		assertTrue(ShadowLog.getLogsForTag("WakedResultReceiver").stream().anyMatch(log -> log.msg.endsWith("wakeType: 2")));
	}
}
