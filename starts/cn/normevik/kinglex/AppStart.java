package cn.normevik.kinglex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.backend.BackEndServer;
import cn.normevik.kinglex.base.BaseWebViewActivity;
import cn.normevik.kinglex.service.DownloadVersionService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android launches it, against the back-end stand-in on 127.0.0.1:18080
 * (a newer version 2 / "1.1" is offered there), and prints what it shows: the page each tab loaded,
 * the dialogs and toasts. Then it answers the update dialog with "下载": no app market is
 * installed, so the apk is fetched through the browser link; with a market that cannot show the app
 * it is downloaded in the app, which is what the second half shows.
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
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
			MainActivity activity = controller.get();
			AlertDialog update = waitForUpdateDialog();
			print(activity);

			// A market that cannot show the app: the apk is downloaded in the app.
			android.content.pm.ResolveInfo market = new android.content.pm.ResolveInfo();
			market.activityInfo = new android.content.pm.ActivityInfo();
			market.activityInfo.packageName = "com.example.market";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET), market);
			// The downloaded apk is taken as signed like the installed app.
			Signature signature = new Signature(new byte[] { 1, 2, 3 });
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					new Signature[] { signature };
			PackageInfo archive = new PackageInfo();
			archive.packageName = app.getPackageName();
			archive.signatures = new Signature[] { signature };
			File saved = new File(Environment.getExternalStorageDirectory(), "kinglex/kinglex.apk");
			shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
			// Android binds the manifest's service; Robolectric is told which binder it hands out.
			DownloadVersionService service = Robolectric.buildService(DownloadVersionService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, DownloadVersionService.class), service.onBind(null));

			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent started = null;
			for (int i = 0; i < 100 && started == null; i++) {
				idle();
				started = shadowOf(app).getNextStartedActivity();
				Thread.sleep(50);
			}
			System.out.println("after 下载: progress dialog shown: " + ShadowDialog.getLatestDialog().isShowing()
					+ ", saved " + saved.length() + " bytes, install offered: "
					+ (started == null ? null : started.getData() + " " + started.getType()));
		}
	}

	private static AlertDialog waitForUpdateDialog() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && "检测到新版本".equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
				return (AlertDialog) dialog;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Runs the main looper's due messages; the posted no-op lets idle handlers (the idle loader of
	 * the other tabs) see the queue go idle, as a real looper does between messages.
	 */
	private static void idle() {
		new Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(BaseWebViewActivity activity) {
		WebView[] tabs = ReflectionHelpers.getField(activity, "webViews");
		for (int i = 0; i < tabs.length; i++) {
			System.out.println("tab " + i + ": " + (tabs[i] == null ? "-" : shadowOf(tabs[i]).getLastLoadedUrl()));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			String title = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : "";
			String message = dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
			System.out.println("dialog: " + title + " / " + message);
		}
		System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
	}
}
