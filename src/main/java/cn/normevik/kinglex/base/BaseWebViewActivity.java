/*
 * Hosts up to four WebView slots, stacked in one FrameLayout, and shows one slot at a time. Every
 * link a page follows is intercepted and mapped to a slot by matching URL substrings. The link is
 * then loaded in that slot, the slot becomes the only visible view, and the (slot, url) pair is
 * pushed onto historyStack. After each page finishes, injected script sends window.history.back to
 * a marker URL, and the client turns that marker into a native back that can cross slots.
 * defaultPageUrls, historyStack and progressBarStart are dereferenced here without being assigned,
 * so they must be set before any page loads. Page file inputs open a camera-or-gallery chooser.
 */
package cn.normevik.kinglex.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.normevik.kinglex.R;
import cn.normevik.kinglex.activity.Net404Activity;
import cn.normevik.kinglex.js.JSInterface;
import cn.normevik.kinglex.sys.SysApplication;
import cn.normevik.kinglex.util.PermissionUtils;
import cn.normevik.kinglex.util.webview.HistoryStack;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("deprecation")
public abstract class BaseWebViewActivity extends BaseActivity {

	/**
	 * The default URL of this slot marks the message page; loading that page clears
	 * newMessageArrived.
	 */
	private static final int INDEX_PAGE_DYNAMIC_INDEX  = 1;
	/**
	 * Whatever view sits in this slot when each view is initialised is the one passed to that
	 * view's JSInterface.
	 */
	protected static final int INDEX_PAGE_HOME_MENU = 2;
	private static final int INDEX_PAGE_ASSIST = 3;
	/**
	 * The injected history.back sets the location to this marker, and shouldOverrideUrlLoading
	 * turns it into a native goBack.
	 */
	private static final String CONSTANTS_GO_BACK = "CONSTANTS_GO_BACK";
	public String[] defaultPageUrls;
	public HistoryStack historyStack;
	/**
	 * Static, so it is shared by all instances. While true, revisiting the message page's current
	 * URL reloads it instead of doing nothing.
	 */
	public static boolean newMessageArrived = true;  //标识，当前有没有检测到新消息
	/**
	 * Stays -1 until the first switchPage.
	 */
	protected int frontTabIndex = -1;
    /**
     * Set back to -1 in goBack when leaving the assist slot.
     */
    private int assistedPageIndex = -1;
	private static String TAG = BaseWebViewActivity.class.getSimpleName();

	/**
	 * The chooser result comes back to onActivityResult under this code.
	 */
	protected final int REQUEST_CODE = 1234;
	/**
	 * The camera writes to this file, so the result handler can read the photo from it.
	 */
	protected Uri imageUri;
	/**
	 * Holds the callback from onShowFileChooser until a result is available.
	 */
	protected ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Empty, so the first loop in findPageIndex never matches and no URL is mapped to slot 3.
     */
    protected static final String[] pageNeedAssist = new String[]{};

	/**
	 * The last URL given to each slot, kept parallel to webViews.
	 */
	protected String[] currentPages = new String[] {
		null,null,null,null
	};
	/**
	 * The four slots are created lazily, either by switchPage or by startIdleLoader.
	 */
	protected MyWebView[] webViews = new MyWebView[] {
		null,null,null,null
	};

    /**
     * Shown when a navigation targets a URL different from the slot's current one, and hidden on
     * finish or error.
     */
    protected ProgressBar progressBarStart = null;

	/**
	 * Builds a timestamped path under the public Pictures directory and offers the gallery picker
	 * with the camera as an extra choice.
	 */
	private void takePhoto(){
		//设置文件要保存的路径
		String filePath = Environment.getExternalStorageDirectory() + File.separator + 
				Environment.DIRECTORY_PICTURES + File.separator;

		String timeStamp = DateFormat.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)).toString();

		String imageFileName = "IMG_" + timeStamp + ".jpg";
		//创建文件
		File file = new File(filePath + imageFileName);
		// Kept in a field because the camera app saves the full image at this URI and returns no
		// data of its own.
		imageUri = Uri.fromFile(file);

		//创建照相机intent
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//指定额外intent键值对。第一参数为key，第二参数为对应的值。进行初始化
		//创建图库intent
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		//创建chooser
		Intent chooserIntent = Intent.createChooser(intentFromGallery, "选择图片");
		//加入照相机intent
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentFromCapture});

		startActivityForResult(chooserIntent, REQUEST_CODE);
	}

	/**
	 * Fills empty slots ahead of use, one per idle pass of the main thread.
	 */
	protected void startIdleLoader() {
		MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                for (int i = 0; i < webViews.length; i++) {
                    if (webViews[i] == null) {
                        webViews[i] = new MyWebView(BaseWebViewActivity.this);
                        initWebView(webViews[i]);
                        // Returning true keeps the handler registered for the next idle pass. Once
                        // all four slots exist it returns false and is removed.
                        return true;
                    }
                }
                return false;
            }
        };
		Looper.myQueue().addIdleHandler(idleHandler);
	}

	private WebViewClient webViewClient = new WebViewClientImpl();
	private WebChromeClient webChromeClient = new WebChromeClientImpl();

	/**
	 * Builds a query string such as "mobileBrand=<manufacturer>&supplier=ali&deviceId=<id>".
	 */
	protected String getDeviceInfo(){
		String brand = Build.MANUFACTURER;
		String supplier ="ali";
		String deviceId = SysApplication.pushService.getDeviceId();

		// Polls every 300 ms for up to 5 s for the push device id, blocking the calling thread. If
		// it is still null, the text "null" ends up in the parameter.
		if(deviceId ==null || "".equals(deviceId)){
			long start = System.currentTimeMillis();
			while(true){
				deviceId = SysApplication.pushService.getDeviceId();
				if(deviceId !=null && !"".equals(deviceId)){
					break;
				}
				try {
					Thread.sleep(300);
				} catch (Exception e) {
					//忽略中断，继续等待
				}
				long useTime = System.currentTimeMillis() - start;
				if((useTime)>=(5*1000)){
					break;
				}
			}

		}

		Log.i("ding deviceID", String.valueOf(deviceId));
		String deviceIdParam = "&deviceId=" + deviceId;

		return "mobileBrand=" + brand + "&supplier="+supplier + deviceIdParam;
	}

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface" })
	private void initWebView(final MyWebView webView){
		if(webView == null) {
			return;
		}

		((FrameLayout)findViewById(R.id.webViewContainer)).addView(webView);
		webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setDomStorageEnabled(true);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
        // New views start invisible, so only setWebViewVisible makes a slot show.
        webView.setVisibility(View.INVISIBLE);

		// Page scripts reach this object as the global "android".
		webView.addJavascriptInterface(new JSInterface(this, webViews[INDEX_PAGE_HOME_MENU]), "android");

	}
    /**
     * The assist list is checked first; otherwise the first defaultPageUrls entry contained in the
     * URL wins, so order matters when entries overlap. -1 means no match.
     */
    protected int findPageIndex(String url) {

        for (int i = 0; i < pageNeedAssist.length; i++) {
            if (url.contains(pageNeedAssist[i])) {
                return INDEX_PAGE_ASSIST;
            }
        }

        for (int i = 0; i < defaultPageUrls.length; i++) {
            if (url.contains(defaultPageUrls[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both branches create the slot if needed and load the URL. Visibility changes only when the
     * target differs from the front slot, and frontTabIndex is updated last.
     */
    protected void switchPage(int targetTabIndex, String url, boolean isGoback) {
		if (targetTabIndex == frontTabIndex) {
			if(webViews[targetTabIndex] == null){
				webViews[targetTabIndex] = new MyWebView(this);
				initWebView(webViews[targetTabIndex]);
				webViewLoadUrlWithDefaultValue(targetTabIndex, url, isGoback);
			} else {
				webViewLoadUrlWithDefaultValue(targetTabIndex, url, isGoback);
			}
		} else {
			if(webViews[targetTabIndex] == null){
				webViews[targetTabIndex] = new MyWebView(this);
				initWebView(webViews[targetTabIndex]);
			}
			webViewLoadUrlWithDefaultValue(targetTabIndex, url, isGoback);
			setWebViewVisible(targetTabIndex);
		}
		frontTabIndex = targetTabIndex;
    }

    /**
     * Hides every created view and then shows the target, so exactly one slot is visible.
     */
    private void setWebViewVisible(int targetTabIndex) {
		for (MyWebView webView : webViews) {
			if (webView != null) {
                webView.setVisibility(View.INVISIBLE);
			}
		}
        webViews[targetTabIndex].setVisibility(View.VISIBLE);
	}

	/**
	 * 如果 url 为空，则会加载默认首页
	 * @param index
	 * @param url
	 * @param isGoback
	 */
	private void webViewLoadUrlWithDefaultValue(int index, String url, boolean isGoback) {
		webViewLoadUrlWithDefaultValue(index, url, false, isGoback);
	}

	/**
	 * With isGoBack and a URL different from the slot's current one, the URL is not loaded; the
	 * WebView steps back in its own history. For example, if slot 1 shows X and newMessageArrived
	 * is true, passing X reloads the page and then clears the flag.
	 */
	private void webViewLoadUrlWithDefaultValue(int index, String url, boolean shouldReload, boolean isGoBack) {

		MyWebView webView = webViews[index];
        if (url == null) {
            webView.loadUrl(defaultPageUrls[index]);
        } else {
            if (isGoBack && !url.equals(currentPages[index])) {
                webView.superGoBack();
            } else if (currentPages[index] != null && url.equals(currentPages[index])) {
                if (shouldReload
                        || (url.contains(defaultPageUrls[INDEX_PAGE_DYNAMIC_INDEX]) && newMessageArrived)) {
                    webView.reload();
                }
            } else {
                webView.loadUrl(url);
            }
            if (url.contains(defaultPageUrls[INDEX_PAGE_DYNAMIC_INDEX])) {
                newMessageArrived = false;
            }
		}

		// Records the URL even when it is null, so a later non-null URL for this slot never counts
		// as "same page".
		currentPages[index] = url;
	}

    /**
     * An inner class, so its overrides reach the activity's historyStack, frontTabIndex and
     * switchPage.
     */
    public class MyWebView extends WebView {

		public MyWebView(Context context) {
			super(context);
		}

		public MyWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public MyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
		}

		public MyWebView(Context context, AttributeSet attrs, int defStyleAttr,
		                 boolean privateBrowsing) {
			super(context, attrs, defStyleAttr, privateBrowsing);
		}

		@Override
		public boolean canGoBack() {
			// The back decision follows the cross-slot history, not this WebView's own history.
			return historyStack.canGoback();
		}

		/**
		 * Bypasses the override below to use this WebView's native history.
		 */
		public void superGoBack() {
			super.goBack();
		}

		@Override
		public void goBack() {
			HistoryStack.UrlWithIndex prev = historyStack.goBack();
			if (frontTabIndex == INDEX_PAGE_ASSIST &&
			    prev.getIndex() != INDEX_PAGE_ASSIST) {
				assistedPageIndex = -1;
			}
			// Passing true makes the target slot do a native back when its current URL differs
			// from the popped one.
			switchPage(prev.getIndex(), prev.getUrl(), true);
		}

		@Override
		public void goBackOrForward(int steps) {
			super.goBackOrForward(steps);
		}

		@Override
		public void loadUrl(String url) {
			super.loadUrl(url);
		}
	}

	private class WebViewClientImpl extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {

			// tel: and sms: links are handed to an external app, and CALL_PHONE is then requested.
			if (url.startsWith("tel:") || url.startsWith("sms:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);

				Context context = webView.getContext();
				if (context instanceof Activity) {
					PermissionUtils.requestPermissions((Activity) context, null, new String[] {
							"android.permission.CALL_PHONE"});
				}
				return true;
			}

            if (url.contains(CONSTANTS_GO_BACK)) {
                // Every slot is a MyWebView, so this calls the history-stack goBack above.
                webView.goBack();
                return true;
			}

            int targetTabIndex = findPageIndex(url);
            if (frontTabIndex != 4) {
                if (assistedPageIndex > 0) {
                    assistedPageIndex = frontTabIndex;
                }
            }
            // A URL that matches no slot loads in the front slot.
            targetTabIndex = targetTabIndex == -1 ?  frontTabIndex : targetTabIndex;
            if (!url.equals(currentPages[targetTabIndex])) {
                progressBarStart.setVisibility(View.VISIBLE);
            }
            switchPage(targetTabIndex, url, false);
            historyStack.go(frontTabIndex, url);
            // Returning true means the WebView never navigates by itself; all loading goes through
            // switchPage.
            return true;
        }

		 @Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		 // This older callback signature applies to main-frame load failures. It opens the
		 // no-network screen.
		 super.onReceivedError(view, errorCode, description, failingUrl);
			 Toast.makeText(BaseWebViewActivity.this, R.string.notnet, Toast.LENGTH_LONG).show();
			 Intent intent = new Intent(BaseWebViewActivity.this, Net404Activity.class);
			 startActivity(intent);

			 progressBarStart.setVisibility(View.GONE);
		 }

		@Override
		public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

			if (historyStack == null) {
				return;
			}
			String func;
			// The script overrides history.back to go to the marker URL and exposes the stack size
			// as history.length. When there is a last page, it is also exposed as webViewLastPage.
			if (historyStack.getLastPage() != null){
				func =  "javascript:(function(){ " +
					"  window.history.back = function(){ " +
					"      window.location.href='" + CONSTANTS_GO_BACK + "' " +
					"  };  " +
					"  window.history.length=" + historyStack.size() + "; " +
					"  window.webViewLastPage='" + historyStack.getLastPage() + "';" +
					"})()";
			} else {
				func =  "javascript:(function(){ " +
					"  window.history.back = function(){ " +
					"      window.location.href='" + CONSTANTS_GO_BACK + "' " +
					"  };  " +
					"  window.history.length=" + historyStack.size() + ";" +
					"})()";
			}
			view.loadUrl(func);
			// Records the URL that actually finished, which can differ from the requested one
			// after a redirect.
			historyStack.go(frontTabIndex, url);
			progressBarStart.setVisibility(View.GONE);
		}

	}

	private class WebChromeClientImpl extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return super.onConsoleMessage(consoleMessage);
		}

		/**
		 * The openFileChooser overloads are not overrides. Older WebView versions look them up by
		 * name and call them for file inputs.
		 */
		private void openFileChooser(ValueCallback<Uri> valueCallback) {
			takePhoto();
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
			Log.e("Ding", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
			openFileChooser(valueCallback);
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			Log.e("Ding", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
			openFileChooser(valueCallback);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
		                                 FileChooserParams fileChooserParams) {
			Log.e("Ding", "运行方法 onShowFileChooser");
            // Returning true commits the activity to call this callback later with the chosen
            // file.
            mUploadCallbackAboveL = filePathCallback;
            takePhoto();
			return true;
		}

	}

}
