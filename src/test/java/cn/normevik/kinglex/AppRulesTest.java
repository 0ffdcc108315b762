/*
 * Robolectric tests of the pieces that the app's jobs rest on: the cross-tab HistoryStack, turning
 * push extras into a Bundle with a page URL, the version check against a BackEndServer, rejecting
 * a downloaded apk signed by another key, the back key in the centre tab, and which picked photos
 * reach the page.
 */
package cn.normevik.kinglex;

import static cn.normevik.kinglex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.alipush.AliNotificationHandler;
import cn.normevik.kinglex.backend.BackEndServer;
import cn.normevik.kinglex.service.CheckVersionService;
import cn.normevik.kinglex.util.webview.HistoryStack;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	/**
	 * A short prefix for the HistoryStack test, which only stores these URLs and never loads them.
	 */
	private static final String H = "http://h/";

	@Test
	public void historyStackGoesBackAcrossTabsAndADefaultPageAgainCutsItBack() {
		HistoryStack history = new HistoryStack(new String[] { "app_home_main.action", "app_dynamic_index.action", "app_home_menu.action" });
		history.go(2, H + "app_home_menu.action");
		history.go(2, H + "a.action");
		history.go(2, H + "a.action");
		history.go(0, H + "app_home_main.action");
		history.go(0, H + "b.action");
		// Five go calls leave four entries. The last page is the entry before the current one, and
		// each goBack returns the tab index with the URL so that the caller can switch tabs.
		assertEquals(4, history.size());
		assertEquals(H + "app_home_main.action", history.getLastPage());
		HistoryStack.UrlWithIndex back = history.goBack();
		assertEquals(0, back.getIndex());
		assertEquals(H + "app_home_main.action", back.getUrl());
		back = history.goBack();
		assertEquals(2, back.getIndex());
		assertEquals(H + "a.action", back.getUrl());

		// Visiting tab 0's default page and then tab 2's cuts the stack back to one entry; nothing
		// is left to go back to, yet goBack still returns that entry.
		history.go(0, H + "app_home_main.action");
		history.go(2, H + "app_home_menu.action");
		assertEquals(1, history.size());
		assertFalse(history.canGoback());
		assertNull(history.getLastPage());
		assertEquals(H + "app_home_menu.action", history.goBack().getUrl());
	}

	@Test
	public void makeBundleMapsPushTypesToPagesAndKeepsTheExtras() {
		// LinkedHashMap keeps the table's order, and each assertion is labelled with its JSON, so
		// a failure names the push type.
		Map<String, String> urls = new LinkedHashMap<>();
		urls.put("{\"pushType\":\"104\"}", "app_feedback_index.action");
		// linkId fills the ids parameter, so linkId 42 gives ids=42.
		urls.put("{\"pushType\":\"103\",\"linkId\":\"42\"}", "app_workflow_toExecute.action?ids=42&desktype=workflow");
		urls.put("{\"pushType\":\"107\"}", "app_finance_remindIndex.action?pageType=2");
		urls.put("{\"pushType\":\"108\"}", "app_finance_remindIndex.action?pageType=0");
		urls.put("{\"pushType\":\"109\"}", "app_task_taskCenter.action");
		urls.put("{\"pushType\":\"113\"}", "app_schedule_index.action");
		urls.put("{\"pushType\":\"111\"}", "app_finance_remindIndex.action?pageType=3");
		urls.put("{\"pushType\":\"114\",\"linkId\":\"42\"}", "app_worklog_revert.action?ids=42");
		// Type 106 maps to no page.
		urls.put("{\"pushType\":\"106\"}", null);
		for (Map.Entry<String, String> e : urls.entrySet()) {
			assertEquals(e.getKey(), e.getValue(), AliNotificationHandler.makeBundle(e.getKey()).getString("url"));
		}
		assertEquals("42", AliNotificationHandler.makeBundle("{\"pushType\":\"103\",\"linkId\":\"42\"}").getString("linkId"));
	}

	@Test
	public void makeBundleWithAMissingLinkIdGivesNoPageButKeepsTheExtras() {
		// A type that needs linkId but lacks it gets no url, yet pushType is still copied; text
		// that is not JSON gives an empty Bundle.
		Bundle missing = AliNotificationHandler.makeBundle("{\"pushType\":\"114\"}");
		assertNull(missing.getString("url"));
		assertEquals("114", missing.getString("pushType"));
		assertTrue(AliNotificationHandler.makeBundle("not json").isEmpty());
	}

	@Test
	public void onlyAStrictlyHigherVersionNumberIsAnUpdate() throws Exception {
		// checkedVersion reports the handler message's arg1: 0 when the server offers the
		// installed version, and 1 when it offers one higher.
		assertEquals(0, checkedVersion(versionCode()));
		assertEquals(1, checkedVersion(versionCode() + 1));
	}

	private static int checkedVersion(int lastVersionNo) throws Exception {
		try (BackEndServer server = new BackEndServer(lastVersionNo, "x", new byte[0])) {
			// -1 marks that no message has arrived yet; the array lets the anonymous handler write
			// the result back, and waitFor returns it once it changes.
			int[] arg1 = { -1 };
			CheckVersionService.checkVersion(app(), new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(android.os.Message msg) {
					arg1[0] = msg.arg1;
				}
			});
			return waitFor(() -> arg1[0] == -1 ? null : arg1[0]);
		}
	}

	@Test
	public void aDownloadedApkSignedByAnotherKeyIsDeletedAndNotOffered() throws Exception {
		// The server offers a newer version with 5000 zero bytes as the apk.
		try (BackEndServer server = new BackEndServer(versionCode() + 1, "1.1", new byte[5000])) {
			// This test passes byte 2, against 1 in the test that sees the apk offered.
			File saved = prepareDownload(app().getPackageName(), (byte) 2);
			addMarket(marketsIntent());
			ProgressDialog progress = downloadInApp();
			// Waits for the download to reach 100 and then for the saved file to disappear, then
			// checks that no install was started.
			waitFor(() -> progress.getProgress() == 100 ? true : null);
			waitFor(() -> saved.exists() ? null : true);
			assertNull(shadowOf(app()).getNextStartedActivity());
		}
	}

	@Test
	public void backKeyGoesBackInHistoryThenToTheCentreTabsDefaultPage() {
		MainActivity activity = launch(launcher());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		android.webkit.WebView centre = tab(activity, 2);
		// Two pages are opened in the centre tab; back returns to the first, then to the centre
		// tab's default home menu page, without finishing the activity.
		for (String page : new String[] { "app_case_list.action", "app_case_view.action?id=1" }) {
			client(centre).shouldOverrideUrlLoading(centre, host() + page);
			shadowOf(centre).pushEntryToHistory(host() + page); // the web view's own history, as a real load adds
		}
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(host() + "app_case_list.action", centre.getUrl());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(host() + "app_home_menu.action", centre.getUrl());
		assertFalse(activity.isFinishing());

		MainActivity loading = launch(launcher());
		ReflectionHelpers.setField(shadowOf(tab(loading, 2)), "originalUrl", null); // no url until a real page loads
		// With no URL yet, back goes straight to the default page.
		assertTrue(loading.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(host() + "app_home_menu.action", tab(loading, 2).getUrl());
	}

	@Test
	public void photoResultPassesOnlyJpegAndPngAndAnEmptyResultAsNull() throws Exception {
		MainActivity activity = launch(launcher());
		ArrayList<LocalMedia> picked = new ArrayList<>();
		// Picks a PNG, a GIF and a JPEG in that order; the page gets the PNG and the JPEG as data
		// URIs in that order, and the GIF is dropped.
		for (String mime : new String[] { "image/png", "image/gif", "image/jpeg" }) {
			File file = File.createTempFile("photo", ".img");
			Files.write(file.toPath(), new byte[] { 1, 2, 3 });
			LocalMedia media = new LocalMedia();
			media.setPath(android.net.Uri.fromFile(file).toString());
			media.setMimeType(mime);
			picked.add(media);
		}
		shadowOf(activity).callOnActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
		idle();
		assertEquals("javascript:transferPhotograph([\"data:image/png;base64,AQID\",\"data:image/jpeg;base64,AQID\"])",
				shadowOf(tab(activity, 2)).getLastEvaluatedJavascript());
		// An empty pick reaches the page as null rather than as an empty array.
		shadowOf(activity).callOnActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>()));
		idle();
		assertEquals("javascript:transferPhotograph(null)", shadowOf(tab(activity, 2)).getLastEvaluatedJavascript());
	}
}
