package cn.normevik.kinglex.sys;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: registers with the push service, keeps the open activities for exiting and
 * the version/download state shared by the update services.
 */
public class SysApplication extends Application {

	private static String TAG = SysApplication.class.getSimpleName();
	/** Time within which a second back press exits, in milliseconds. */
	private static final long EXIT_INTERVAL = 2000;
	/**
	 * Set in onCreate, which runs before any activity starts. Static so that code without this
	 * instance can reach it.
	 */
	public static CloudPushService pushService;
	private List<Activity> activityList = new LinkedList<Activity>();
	private long exitTime = 0;
	private String appLastVersion;
	private boolean download;

	/**
	 * Any context of this app works here. The cast holds because this class is the app's
	 * Application.
	 */
	public static SysApplication getInstance(Context context) {
		return (SysApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initCloudChannel(this);
	}

	/**
	 * 初始化云推送通道
	 */
	private void initCloudChannel(Context applicationContext) {
		PushServiceFactory.init(applicationContext);
		pushService = PushServiceFactory.getCloudPushService();
		// The outcome arrives in the callback. Both success and failure are only logged, so
		// callers never learn of a failure.
		pushService.register(applicationContext, new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, "init cloudchannel success, deviceId: " + pushService.getDeviceId());
			}

			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
			}
		});
	}

	/**
	 * Starts from the installed version as the newest one known, with no download running.
	 */
	public void initInfo() {
		try {
			// If the package info cannot be read, appLastVersion keeps its previous value.
			appLastVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "package info not found", e);
		}
		download = false;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * The first back press shows a hint; a second one within EXIT_INTERVAL finishes every added
	 * activity.
	 */
	public boolean exitByBack(Activity activity, int keyCode, KeyEvent event) {
		// exitTime starts at 0, so the first press always shows the hint. For example, a hint at t
		// and a press at t+1500 exits, but a press at t+2500 shows the hint again.
		if ((System.currentTimeMillis() - exitTime) > EXIT_INTERVAL) {
			Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			exit();
		}
		// The back press counts as handled in both branches.
		return true;
	}

	private void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared after finishing, so a later exit does not finish the same activities again.
		activityList.clear();
	}

	public String getAppLastVersion() {
		return appLastVersion;
	}

	public void setAppLastVersion(String appLastVersion) {
		this.appLastVersion = appLastVersion;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

}
