package cn.normevik.kinglex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.backend.BackEndServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android launches it, with the back-end stand-in on 127.0.0.1:18080 offering a
 * newer version (2, "1.1"), and prints what it shows: the page each tab loaded, the dialogs and the
 * toasts. Then it answers the update dialog with "下载" on a device whose one app market cannot show
 * the app, so the apk is downloaded in the app, checked and offered for installation.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, so every check the app makes on the storage state
		// finds it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] apk = "the new apk".getBytes("UTF-8");
		// The server binds the fixed port 18080 that the app's URLs name. Closing it here frees
		// the port even when a step throws, because a second server on that port would fail to
		// bind.
		try (BackEndServer server = new BackEndServer(2, "1.1", apk)) {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// setup() takes the activity through create, start, resume and visible, so what it
			// shows on start can be printed right after.
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			AlertDialog update = AppTestSupport.updateDialog();
			print(activity);

			// The device around the app: one app market that cannot show the app, the download
			// service bound, the saved apk read as the app signed like the installed one.
			AppTestSupport.addMarket(AppTestSupport.marketsIntent());
			// Prepared before the click, because the click starts the download that relies on it.
			File saved = AppTestSupport.prepareDownload(app.getPackageName(), (byte) 1);
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// getNextStartedActivity hands out each recorded intent only once, so the install
			// intent is kept here for the print below.
			Intent install = AppTestSupport.waitFor(() -> shadowOf(app).getNextStartedActivity());
			// The latest dialog is taken to be the download's progress dialog. The cast fails if
			// another dialog was shown after it.
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			System.out.println("下载: progress " + progress.getProgress() + "%, dialog showing: " + progress.isShowing()
					+ ", saved " + saved + " (" + saved.length() + " bytes)");
			System.out.println("install offered: " + install.getDataString() + " " + install.getType());
		}
	}

	private static void print(MainActivity activity) {
		// Read by reflection from the private field webViews, so renaming that field breaks this
		// only when the test runs.
		WebView[] tabs = ReflectionHelpers.getField(activity, "webViews");
		for (int i = 0; i < tabs.length; i++) {
			// A tab may have no web view, and a web view may not have loaded a page yet. Both
			// print as text rather than null.
			String page = tabs[i] == null ? "(no web view)" : shadowOf(tabs[i]).getLastLoadedUrl();
			System.out.println("tab " + i + ": " + (page == null ? "(web view idled in, no page yet)" : page));
		}
		// getShownDialogs lists every dialog shown in this test, including any already dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
						+ shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		System.out.println("toasts shown: " + ShadowToast.shownToastCount()
				+ (ShadowToast.shownToastCount() > 0 ? ", latest: " + ShadowToast.getTextOfLatestToast() : ""));
	}
}
