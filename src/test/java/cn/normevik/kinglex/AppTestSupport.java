/*
 * Helpers for Robolectric tests of the app. They launch MainActivity, read its private webViews
 * array and frontTabIndex field through reflection, and turn the main looper until asynchronous
 * results appear. waitFor does the polling, and updateDialog and downloadInApp are built on it, so
 * the app must be launched before a test waits for its dialog. prepareDownload sets up the
 * shadowed storage, package manager and service binding that a download runs against, so it has to
 * be called before the download starts.
 */
package cn.normevik.kinglex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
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
import android.webkit.WebViewClient;

import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.base.BaseWebViewActivity;
import cn.normevik.kinglex.service.DownloadVersionService;
import cn.normevik.kinglex.sys.SysApplication;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Launching the app and reading what its tabs show, for the app's tests. */
final class AppTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String host() {
		return app().getString(R.string.serverHost);
	}

	static Intent launcher() {
		// Resolves the launch intent through the package manager, so launching with it goes
		// through the manifest's launcher entry rather than a class named in the test.
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	static Intent main() {
		return new Intent(app(), MainActivity.class);
	}

	static MainActivity launch(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so it is ready for
		// assertions when it is returned.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static WebView tab(BaseWebViewActivity activity, int index) {
		// webViews and frontTabIndex are private fields reached by name, so renaming either one
		// breaks these helpers when the tests run, not when they compile.
		WebView[] tabs = ReflectionHelpers.getField(activity, "webViews");
		return tabs[index];
	}

	static String loaded(BaseWebViewActivity activity, int index) {
		// Gives null if the tab has not loaded anything yet.
		return shadowOf(tab(activity, index)).getLastLoadedUrl();
	}

	static int front(BaseWebViewActivity activity) {
		return ReflectionHelpers.<Integer>getField(activity, "frontTabIndex");
	}

	static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	/** Runs the main looper's due messages; the posted no-op lets idle handlers see it go idle. */
	static void idle() {
		new Handler(Looper.getMainLooper()).post(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the supplier gives a value (5 s at most). */
	static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// 100 rounds with a 50 ms sleep give the 5 s bound. Each round idles before it checks, so
		// work posted by the last step runs first. Because null means "not yet", a supplier cannot
		// wait for a null result.
		for (int i = 0; i < 100; i++) {
			idle();
			T t = value.get();
			if (t != null) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static AlertDialog updateDialog() throws InterruptedException {
		return waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog is picked out by its title, so an unrelated alert dialog that happens to
			// be the latest one keeps the wait going.
			return dialog != null && "检测到新版本".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
		});
	}

	/** Launches the app, answers its update dialog with "下载" and gives the in-app download's progress dialog. */
	static ProgressDialog downloadInApp() throws InterruptedException {
		launch(launcher());
		AlertDialog update = updateDialog();
		// Waits until the app has stored "1.1" as its last version before clicking. The "? true :
		// null" form turns the condition into the non-null value that waitFor needs.
		waitFor(() -> "1.1".equals(SysApplication.getInstance(app()).getAppLastVersion()) ? true : null);
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Keeps waiting until the latest dialog is the progress dialog that the click opens.
		return waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				? (ProgressDialog) ShadowDialog.getLatestDialog() : null);
	}

	/**
	 * versionCode is a deprecated field of PackageInfo, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	static int versionCode() throws Exception {
		return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
	}

	static void addMarket(Intent intent) {
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.example.market";
		// Registers exactly one handler for this intent, so code that looks for app markets finds
		// one. Only the package name is set.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, market);
	}

	static Intent marketsIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MARKET);
	}

	/**
	 * What Android does around the download: external storage mounted, the manifest's service bound,
	 * the saved apk read as packageName signed with signer (the app itself with signer {1}).
	 */
	static File prepareDownload(String packageName, byte signer) {
		// Marks external storage as mounted so that the code which saves the apk gets a usable
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps its roots in a static cache, while each test has its own storage folder.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// The app's own signature is the single byte {1}. Passing signer 1 therefore makes the
		// archive look like the app itself, and any other byte gives a foreign signer.
		Signature own = new Signature(new byte[] { 1 });
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { own };
		// The archive info below is keyed by this absolute path, so it must match where the
		// download saves the apk.
		File saved = new File(Environment.getExternalStorageDirectory(), "kinglex/kinglex.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = new Signature[] { new Signature(new byte[] { signer }) };
		shadowOf(app().getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
		// The service is built and created directly, and its binder is registered for its
		// component. A bindService call from the app then connects to this instance.
		DownloadVersionService service = Robolectric.buildService(DownloadVersionService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), DownloadVersionService.class), service.onBind(null));
		return saved;
	}

	private AppTestSupport() {
	}
}
