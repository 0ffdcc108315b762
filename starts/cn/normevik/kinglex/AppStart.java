package cn.normevik.kinglex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.backend.BackEndServer;
import cn.normevik.kinglex.service.DownloadVersionService;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] apk = "the new apk".getBytes("UTF-8");
		try (BackEndServer server = new BackEndServer(2, "1.1", apk)) {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			AlertDialog update = null;
			for (int i = 0; i < 100 && update == null; i++) {
				idle();
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				update = "检测到新版本".equals(String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
				Thread.sleep(50);
			}
			print(activity);

			File saved = prepareDevice(app);
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent install = null;
			for (int i = 0; i < 100 && install == null; i++) {
				idle();
				install = shadowOf(app).getNextStartedActivity();
				Thread.sleep(50);
			}
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			System.out.println("下载: progress " + progress.getProgress() + "%, dialog showing: " + progress.isShowing()
					+ ", saved " + saved + " (" + saved.length() + " bytes)");
			System.out.println("install offered: " + (install == null ? null : install.getDataString() + " " + install.getType()));
		}
	}

	/**
	 * What the device around the app would do: one app market that cannot show the app, the
	 * manifest's download service bound, the saved apk read as the app signed like the installed one.
	 */
	private static File prepareDevice(Application app) {
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.example.market";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET), market);
		Signature signature = new Signature(new byte[] { 1 });
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { signature };
		File saved = new File(Environment.getExternalStorageDirectory(), "kinglex/kinglex.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { signature };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
		DownloadVersionService service = Robolectric.buildService(DownloadVersionService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadVersionService.class), service.onBind(null));
		// FileProvider keeps its roots in a static cache; this run's storage folder is new.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		return saved;
	}

	/**
	 * Runs the main looper's due messages; the posted no-op lets idle handlers (the idle loader of
	 * the other tabs) see the queue go idle, as a real looper does between messages.
	 */
	private static void idle() {
		new Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(MainActivity activity) {
		WebView[] tabs = ReflectionHelpers.getField(activity, "webViews");
		for (int i = 0; i < tabs.length; i++) {
			String page = tabs[i] == null ? "(no web view)" : shadowOf(tabs[i]).getLastLoadedUrl();
			System.out.println("tab " + i + ": " + (page == null ? "(web view idled in, no page yet)" : page));
		}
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
