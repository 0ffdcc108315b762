/*
 * Hosts the app's main screen as a set of tabbed web views. intView asks for storage permission
 * and builds the default tab URLs and history. It then picks a start tab and URL from the launch
 * extras, loads that page, and starts the idle loader and a version check. Back-key handling first
 * walks the front tab's web history, then falls back to tab 2 before exiting. onActivityResult
 * hands file-chooser results to the web upload callbacks, feeds the share SDK, and passes picked
 * photos as base64 data URLs to a JavaScript function in tab 2. A reported update opens a dialog
 * that sends the user to an app market, a bound download service or the browser.
 */
package cn.normevik.kinglex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.normevik.kinglex.R;
import cn.normevik.kinglex.base.BaseWebViewActivity;
import cn.normevik.kinglex.js.JSUtils;
import cn.normevik.kinglex.service.CheckVersionService;
import cn.normevik.kinglex.service.DownloadVersionService;
import cn.normevik.kinglex.sys.SysApplication;
import cn.normevik.kinglex.util.AppMarketUtils;
import cn.normevik.kinglex.util.CommonUtils;
import cn.normevik.kinglex.util.PermissionUtils;
import cn.normevik.kinglex.util.PhotoUtil;
import cn.normevik.kinglex.util.UMShareUtils;
import cn.normevik.kinglex.util.webview.HistoryStack;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseWebViewActivity {

	private final static int INDEX_PAGE_HOME_INDEX = 0;
	/**
	 * Position of the dynamic page in defaultPageUrls; intView falls back to it when a url extra
	 * matches no tab page.
	 */
	private final static int INDEX_PAGE_DYNAMIC_INDEX = 1;
	private static String TAG = "MainActivity";
	/**
	 * Set in onServiceConnected; the progress dialog's cancel button calls it to stop the
	 * download.
	 */
	private DownloadVersionService.DownloadBinder binder;
	/**
	 * Created by showUpdateProgressDialog and driven by callback, which hides it on "finish" and
	 * otherwise sets the integer progress out of 100.
	 */
	private ProgressDialog updateProgressDialog;
	private SysApplication app;
	/**
	 * Created on the main thread for the periodic loop; onDestroy removes all its callbacks and
	 * messages so the self-reposting runnable stops.
	 */
	private final Handler flagLoaderHandler = new Handler();

	/**
	 * The permission request is only issued here; the rest of the setup runs straight away without
	 * waiting for the user's answer.
	 */
	@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
	@Override
	public void intView() {
		PermissionUtils.requestPermissions(this, "我们需要您手机的存储读写权限，用于存储一些运行中的必要信息，详情见《隐私政策》。",
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE} );
		setContentView(R.layout.activity_main);
		SysApplication.getInstance(getApplicationContext()).addActivity(this);
		app = SysApplication.getInstance(getApplicationContext());
		app.initInfo();

		progressBarStart = this.findViewById(R.id.progressBar_start);
		
		// The tab URLs and history are built only when either one is still null.
		if (defaultPageUrls == null || historyStack == null) {
			initDefaultPagesAndHistory();
		}
		Bundle bundle = this.getIntent().getExtras();
		// Without a jump extra jump stays "0"; without extras the target tab stays 2.
		String jump = "0";
		int desTabIndex = 2;  //默认jump=1，切换到动态页面，否则切换至个人中心
		String desUrl = null;
		if (bundle != null) {
			jump = bundle.getString("jump", jump);
			desUrl = bundle.getString("url");
			if (desUrl != null) {  //指定了跳转页面时，找到对应的页面项，找不到则切换到动态页面
				desTabIndex = INDEX_PAGE_DYNAMIC_INDEX;
				// The url extra is relative and is appended to serverHost, e.g. "x.action" becomes
				// serverHost + "x.action"; findPageIndex returns -1 when no tab page matches,
				// which leaves the dynamic tab selected.
				desUrl = this.getResources().getString(R.string.serverHost) + desUrl;
				int pageIndex = findPageIndex(desUrl);
				if (pageIndex != -1) {
					desTabIndex = pageIndex;
				}
			}
		}
		//启动每5分钟执行一次的定时任务
		startRequestFlagLoop();
		
		//若是没有特殊跳转url，则拼装url
		if (desUrl == null) {
			// Integer.valueOf throws NumberFormatException on a non-numeric jump extra.
			if (jump != null && Integer.valueOf(jump) == 1) {  //jump=1,则切换到动态页
				desTabIndex = INDEX_PAGE_DYNAMIC_INDEX;
			}
			// The jump value and device info are appended with "&", e.g. jump "1" gives
			// kinglex_url + "&jump=1&" + getDeviceInfo().
			desUrl = this.getResources().getString(R.string.kinglex_url) + "&jump=" + jump + "&" + getDeviceInfo();
			Log.i(TAG, "首页地址：" + desUrl);
		}
		//加载目标切换项
		switchPage(desTabIndex, desUrl, false);
		//启动后台首页加载任务
		startIdleLoader();
		//检验更新
		checkVersion();
	}
	
	/**
	 * Tab order is home, dynamic, menu, and index 2 (menu) is the tab used by back handling and
	 * photo results; HistoryStack gets the bare action names, while defaultPageUrls hold full
	 * URLs.
	 */
	private void initDefaultPagesAndHistory() {
		defaultPageUrls = new String[] { this.getResources().getString(R.string.serverHost) + "app_home_main.action",
				this.getResources().getString(R.string.serverHost) + "app_dynamic_index.action",
				this.getResources().getString(R.string.serverHost) + "app_home_menu.action",
		};
		historyStack = new HistoryStack(new String[] { "app_home_main.action", "app_dynamic_index.action", "app_home_menu.action" });
	}
	
	/**
	 * The runnable does nothing but repost itself, so the loop only keeps a pending callback alive
	 * until onDestroy clears it.
	 */
	private void startRequestFlagLoop() {
		flagLoaderHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Reposts itself every 300 s (300 * 1000 ms) until the activity is destroyed.
				flagLoaderHandler.postDelayed(this, 300 * 1000);// 5分钟后再次执行
			}
		}, 300 * 1000);
	}
	
	/**
	 * The result arrives on CheckVersionHandler, where arg1 == 1 shows the update dialog and any
	 * other value does nothing.
	 */
	private void checkVersion() {
		CheckVersionService.checkVersion(this, new CheckVersionHandler());
	}
	
	/**
	 * Created in checkVersion on the main thread, so handleMessage runs on that thread's looper
	 * and can show a dialog.
	 */
	@SuppressLint("HandlerLeak")
	private class CheckVersionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("handleMessage", msg.arg1 + "");
			if (msg.arg1 == 1) {
				showUpdateDialog();
			}
		}

	}

	/**
	 * 窗口按键控制
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is handled, in this order: exit on the menu or index
		// page, else step back in web history, else switch to tab 2's default page, else exit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// getUrl() is null before a page loads; such a page is not the menu or index page.
			String currentUrl = webViews[frontTabIndex].getUrl();
			// indexOf > 0 needs the name after position 0, which any full URL meets.
			if (currentUrl != null && (currentUrl.indexOf("app_home_menu.action") > 0 || currentUrl.indexOf("app_home_index.action") > 0)) {  //当前为菜单页或首页，则直接退出app
				return SysApplication.getInstance(getApplicationContext()).exitByBack(this, keyCode, event);
			}
			if (webViews[frontTabIndex].canGoBack()) {
				webViews[frontTabIndex].goBack();
				return true;
			} else {
				String defaultCenterPageUrl = defaultPageUrls[2];
				// If the front tab's current page is not the menu URL, the first back press with
				// no history lands on the menu tab, and a second press exits.
				if (!currentPages[frontTabIndex].equals(defaultCenterPageUrl)) {
					switchPage(2, defaultCenterPageUrl, false);
					return true;
				} else {
					return SysApplication.getInstance(getApplicationContext()).exitByBack(this, keyCode, event);
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		StringBuilder sb = new StringBuilder();
		sb.append(requestCode + ":");
		for (String per : permissions) {
			sb.append(per + "\t");
		}
		sb.append("------");
		for (int gr : grantResults) {
			sb.append(gr);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// REQUEST_CODE is the file-chooser request code; the share SDK and picture selector still see
		// every result below.
		if (requestCode == REQUEST_CODE) {
			// With no pending web file-chooser callback the method returns here, so the share SDK
			// and picture-selector handling below are skipped for this request code.
			if (mUploadMessage == null && mUploadCallbackAboveL == null) {
				return;
			}
			// Null when the user cancels or no data comes back; only the pre-Lollipop single-Uri
			// callback uses it.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			// The Lollipop-and-later callback wins when both are set.
			if (mUploadCallbackAboveL != null) {
				onActivityResultAboveL(requestCode, resultCode, intent);
			} else if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
		//图片、视频、音频选择结果回调
		if (resultCode == RESULT_OK && intent != null) {
			if (requestCode == PictureConfig.CHOOSE_REQUEST) {
				handlePhotoSelectorResult(intent);  //处理照片选择返回结果
			}
		}
	}

	/**
	 * 处理照片选择返回结果
	 * @param intent 照片选择结果
	 */
	private void handlePhotoSelectorResult(Intent intent) {
		Log.i(TAG, "开始处理照片：" + new Date());
		// Each selected JPEG or PNG that PhotoUtil can encode becomes a data URL, and the list
		// goes to the page in tab 2 as a JSON array; an empty or null selection passes the literal
		// null.
		List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(intent);
		String data = null;
		if (selectList != null && selectList.size() > 0) {
			List<String> photographs = new ArrayList<>();
			for (LocalMedia localMedia : selectList) {
				String imageBase64;
				// On Android Q and later the path is parsed as a Uri and read through the context;
				// older versions read it as a file path.
				if (SdkVersionUtils.isQ()) {
					imageBase64 = PhotoUtil.imageToBase64(this, Uri.parse(localMedia.getPath()));
				} else {
					imageBase64 = PhotoUtil.imageToBase64(localMedia.getPath());
				}
				if (imageBase64 != null) {
					// Other MIME types fall to default and are dropped; e.g. selecting one JPEG
					// and one GIF sends a one-element array.
					switch (localMedia.getMimeType()) {
						case "image/jpeg":
						case "image/png":
							String dataUrlPrefix = "data:image/png;base64,";
							if (localMedia.getMimeType().equals("image/jpeg")) {
								dataUrlPrefix = "data:image/jpeg;base64,";
							}
							imageBase64 = dataUrlPrefix + imageBase64;
							photographs.add(imageBase64);
							break;
						default:
					}
				}
			}
			Log.i(TAG, "已选图片数量：" + photographs.size());
			Gson gson = new Gson();
			// Gson quotes and escapes each data URL, giving a call like
			// transferPhotograph(["data:image/jpeg;base64,..."]).
			JsonArray jsonArray = gson.toJsonTree(photographs, new TypeToken<List<String>>() {}.getType()).getAsJsonArray();
			JSUtils.callJsMethod(webViews[2], "transferPhotograph(" + jsonArray + ")");
		} else {
			//没有选择结果时传入null
			JSUtils.callJsMethod(webViews[2], "transferPhotograph(" + data  + ")");
		}
		Log.i(TAG, "处理完成：" + new Date());
	}


	//回调方法二，5.0以上处理
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_CODE) {
			// The single-Uri callback is checked first; the Toast shows only when neither callback
			// is set.
			if (mUploadCallbackBelow != null) {
				chooseBelow(resultCode, intent);
			} else if (mUploadCallbackAboveL != null) {
				chooseAbove(resultCode, intent);
			} else {
				Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 选择回调后操作，回传单个uri
	 * @param resultCode 结果码
	 * @param intent 返回数据
	 */
	private void chooseBelow(int resultCode, Intent intent) {
		// Every branch calls onReceiveValue once and then clears the callback; with RESULT_OK but
		// no returned intent, the preset imageUri is delivered instead.
		if (RESULT_OK == resultCode) {
			updatePhotos();
			if (intent != null) {
				Uri result = intent.getData();
				if (result != null) {
					mUploadCallbackBelow.onReceiveValue(result);
				} else {
					mUploadCallbackBelow.onReceiveValue(null);
				}
			} else {
				mUploadCallbackBelow.onReceiveValue(imageUri);
			}
		} else {
			mUploadCallbackBelow.onReceiveValue(null);
		}
		mUploadCallbackBelow = null;
		
	}

	/**
	 * Asks the media scanner to index imageUri, so this step needs imageUri to be set.
	 */
	private void updatePhotos() {
		// Broadcast to the media scanner that we have a new photo
		// so it will be added into the gallery for the user.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(imageUri);
		sendBroadcast(intent);
	}

	/**
	 * 选择回调后操作，回传uri数组
	 * @param resultCode 结果码
	 * @param intent 返回数据
	 */
	private void chooseAbove(int resultCode, Intent intent) {
		// Same flow as chooseBelow, but the result is wrapped in a one-element array, and a null
		// intent delivers imageUri alone.
		if (RESULT_OK == resultCode) {
			updatePhotos();
			if (intent != null) {
				Uri result = intent.getData();
				if (result != null) {
					Uri[] results = new Uri[] { result };
					for (Uri r : results) {
						Log.e("Ding", "系统返回URI：" + r.toString());
					}
					mUploadCallbackAboveL.onReceiveValue(results);
				} else {
					mUploadCallbackAboveL.onReceiveValue(null);
				}
			} else { // 未选择直接返回自定义的uri
				Log.e("Ding", "自定义结果：" + imageUri.toString());
				mUploadCallbackAboveL.onReceiveValue(new Uri[] { imageUri });
			}
		} else {
			mUploadCallbackAboveL.onReceiveValue(null);
		}
		mUploadCallbackAboveL = null;
		
	}

	/**
	 * Pre-Lollipop single-Uri chooser callbacks; onActivityResult delivers mUploadMessage
	 * directly, while mUploadCallbackBelow goes through chooseBelow.
	 */
	private ValueCallback<Uri> mUploadCallbackBelow;
	public ValueCallback<Uri> mUploadMessage;
	
	/**
	 * Receives download progress from DownloadVersionService, as either the String "finish" or an
	 * Integer value.
	 */
	public static interface ICallbackResult {
        public void OnBackResult(Object result);
	}

	/**
	 * Any result other than "finish" is cast to Integer, so another type would throw
	 * ClassCastException.
	 */
	private ICallbackResult callback = new ICallbackResult() {
		public void OnBackResult(Object result) {
			if("finish".equals(result)){
				updateProgressDialog.hide();
			} else {
				int value = ((Integer)result).intValue();
				updateProgressDialog.setProgress(value);
			}
		}
	};
	
	// AlertDialog
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("检测到新版本");
		
		builder.setMessage("是否下载更新?");  
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<String> list = AppMarketUtils.getAppMarketList(MainActivity.this);
				// Opens the first installed market that reports available; if none is available
				// the apk is downloaded in the app.
				if (list.size() > 0) {
					String packageName = getApplicationInfo().packageName;
					for (String market : list) {
						if (AppMarketUtils.isAvailable(MainActivity.this, market)) {
							AppMarketUtils.launchAppDetail(MainActivity.this, packageName, "");
							return;
						}
					}
					// Reached only when markets are listed but none is available; the dialog is
					// shown before binding so the progress callback has a dialog to update.
					showUpdateProgressDialog();
					bindService(new Intent(MainActivity.this, DownloadVersionService.class), conn, BIND_AUTO_CREATE);
				} else { // 如果没有可用的应用商店，则从网站直接下载
					// e.g. a last version "X" gives "kinglex_X.apk" appended to
					// kinglex_app_download_url, which is opened in the browser.
					String apkName = "kinglex_" + app.getAppLastVersion() + ".apk";
					String apkUrl = app.getResources().getString(R.string.kinglex_app_download_url) + apkName;
					CommonUtils.openBrowser(MainActivity.this, apkUrl);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	    
	    builder.show();
	}
	
	/**
	 * A horizontal bar with a maximum of 100 takes the Integer progress values, and its neutral
	 * button cancels through binder.
	 */
	private void showUpdateProgressDialog() {
		updateProgressDialog = new ProgressDialog(MainActivity.this);
		updateProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		updateProgressDialog.setIcon(R.drawable.ic_launcher);
		updateProgressDialog.setTitle("正在下载");
		updateProgressDialog.setMax(100);
		updateProgressDialog.setProgress(0);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				binder.cancel();
			}
		};
		updateProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "取消",
				listener);
		updateProgressDialog.show();
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service on bind; once it connects, the callback is registered
	 * before start() so the first progress value reaches the dialog.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadVersionService.DownloadBinder) service;
			binder.addCallback(callback);
			binder.start();
		}

		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	protected void onSysNoticeOpened(String title, String content, Map<String, String> extMap) {
		Log.d(TAG, "OnAliPushSysNoticeOpened, title: " + title
				+ ", content: " + content + ", extMap: " + extMap);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public static void tryFinish() {
	}
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes any open share panel when a configuration change reaches this activity.
		if (UMShareUtils.getInstance().getShareAction() != null) {
			UMShareUtils.getInstance().getShareAction().close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the five-minute loop before the share SDK instance for this activity is released.
		flagLoaderHandler.removeCallbacksAndMessages(null);
		UMShareAPI.get(this).release();
	}

}
