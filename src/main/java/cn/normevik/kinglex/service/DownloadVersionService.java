/*
 * Bound service that downloads the newest APK, reports progress and opens the system installer. A
 * client binds and calls DownloadBinder.start. That starts a thread, which starts another thread
 * running mdownApkRunnable. The runnable streams the APK named after SysApplication's last version
 * into savePath and posts progress and completion messages to mHandler. mHandler keeps
 * SysApplication's download flag in step and calls installApk when the download is done.
 * installApk opens the installer only if the APK's package name and signatures match the installed
 * app. The canceled field is shared by the binder and the download loop.
 */
package cn.normevik.kinglex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.normevik.kinglex.R;
import cn.normevik.kinglex.activity.MainActivity;
import cn.normevik.kinglex.sys.SysApplication;
import cn.normevik.kinglex.util.HttpClientHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadVersionService extends Service {

	/**
	 * Percentage computed from bytes read over the entity's content length.
	 */
	private int progress;
	private boolean canceled;
	/**
	 * Last percentage reported; a new report goes out only when progress is at least one above it.
	 */
	private int lastRate = 0;
	/**
	 * Set in onCreate and ends with a slash, because the file name is appended directly.
	 */
	private static String savePath;
	private static String saveFileName = "kinglex.apk";
	/**
	 * Set through addCallback; receives progress percentages, and "finish" once the installer has
	 * been started.
	 */
	private MainActivity.ICallbackResult callback;
	private SysApplication app;
	private static String TAG = DownloadVersionService.class.getSimpleName();
	private Thread downLoadThread; // 下载线程
	private DownloadBinder binder = new DownloadBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any download, since both the runnable and installApk build paths from
		// savePath.
		setSavePath();
		app = SysApplication.getInstance(this.getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared download flag so the application does not still report a download
		// after the service is gone.
		app.setDownload(false);
	}

	/**
	 * 下载线程
	 */
	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			try {

				Resources resources = app.getResources();
				// 通过获取的新版本的号码来确定下载地址
				String downloadUrl = resources.getString(R.string.kinglex_app_download_url) + "kinglex_" + app.getAppLastVersion() + ".apk";
				Log.i(TAG, "下载地址：" + downloadUrl);
			
				HttpGet request = new HttpGet(downloadUrl);
				HttpResponse response = HttpClientHelper.getHttpClient().execute(request);
				int resCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "resCode = " + resCode);
				// For any status other than 200, nothing is written and no message is sent.
				if( resCode == 200 ) {

				// 获取总长度
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();

				// 下载源缓存
				InputStream input = entity.getContent();

				// 文件缓存目录
				File file = new File(savePath);
				if (!file.exists()) {
					// mkdir creates only the last directory level, not missing parents.
					file.mkdir();
				}
				String apkPath = savePath + saveFileName;
				File apkFile = new File(apkPath);
				apkFile.createNewFile();

				FileOutputStream output = new FileOutputStream(apkFile);

				byte[] buffer = new byte[1024];

				// 计数器
				int count = 0;

				// 获取下载流，并循环写入本地缓存
				do {
					// 读取，存入缓存
					int numread = input.read(buffer);
					// At end of stream read returns -1, so count drops by one on the final pass,
					// which the check below ends before any write.
					count += numread;

					// 计算进度
					progress = (int) (((float) count / length) * 100);

					// 创建消息
					Message msg = mHandler.obtainMessage();
					msg.what = 1;

					// ***读取进度
					msg.arg1 = progress;
					// 控制在1%更新一次
					if (progress >= (lastRate + 1)) {
						mHandler.sendMessage(msg);
						lastRate = progress;
						if (callback != null) {
							callback.OnBackResult(progress);
						}
					}
					// 下载完成
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(0);
						// Setting canceled also marks completion, so the loop condition would stop
						// here even without the break.
						canceled = true;
						break;
					}

					// 写入缓存
					output.write(buffer, 0, numread);

				} while (!canceled);// 点击取消就停止下载.

				// 清理流
				output.close();
				input.close();
				}
			} catch (MalformedURLException e) {
				// MalformedURLException is a subclass of IOException and is caught first, so it
				// sends no failure message.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Message 2 tells mHandler to clear the download flag.
				mHandler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Created with no Looper argument on the thread constructing the service, which is the main
	 * thread, so installApk and stopSelf run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 新版本已下载完
			case 0:
				// Message 0 means the download finished.
				app.setDownload(false);
				installApk();
				break;
			// 读取进度
			case 1:
				int newRate = msg.arg1;

				app.setDownload(true);

				// A 100 percent report asks the service to stop itself.
				if (newRate == 100) {
					stopSelf();
				}
				break;
			// Sent after an IOException in the download.
			case 2:
				app.setDownload(false);
				break;
			default:
				break;
			}
		}
	};

	public class DownloadBinder extends Binder {

		public void start() {

			// Reads the field, which downloadApk sets to the thread running mdownApkRunnable; the
			// local thread declared below only launches that thread.
			if (downLoadThread == null || !downLoadThread.isAlive()) {
				// Resets the counters so the throttle for a new download starts from zero.
				progress = 0;
				lastRate = 0;
				Thread downLoadThread = new Thread() {
					@Override
					public void run() {
						// Cleared before downloading so that an earlier cancel or completion does
						// not stop the new loop.
						canceled = false;
						downloadApk();
					}
				};
				downLoadThread.start();
			}
		}

		public void cancel() {
			// The download loop checks this flag after writing each 1024-byte chunk.
			canceled = true;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public void addCallback(MainActivity.ICallbackResult callback) {
			DownloadVersionService.this.callback = callback;
		}

	}

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// Runs on the launcher thread from start and records the real download thread in the
		// field.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk
	 * 
	 */
	private void installApk() {
		// Does nothing if the file is missing.
		File apkfile = new File(savePath + saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		// A mismatched APK is deleted and no installer is opened.
		if (!hasSameSignature(apkfile)) {
			Log.e(TAG, "apk package or signature does not match: " + apkfile.getAbsolutePath());
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed to start an activity from a Service; the read grant lets the
		// installer open the content URI.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The authority string must match the FileProvider declared for the app, or getUriForFile
		// throws.
		Uri uri = FileProvider.getUriForFile(DownloadVersionService.this,
				"cn.normevik.kinglex.fileprovider", apkfile);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(i);

		callback.OnBackResult("finish");
	}

	/**
	 * 校验apk包名及签名与当前应用一致
	 */
	@SuppressWarnings("deprecation")
	private boolean hasSameSignature(File apkfile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// Rejects an unreadable archive, a different package name, or an archive with no
		// signatures.
		if (archive == null || !getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the arrays element by element in order, so lengths and
			// positions must match.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 设置保存路径
	 */
	private void setSavePath() {
		// When external storage is not mounted, a fixed /sdcard path is used instead.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory() + "/kinglex/";
			Log.i("saved path", savePath);
		} else {
			savePath = "/sdcard/kinglex/";
			Log.i(TAG, "未发现SDcard...");
		}
	}
}
