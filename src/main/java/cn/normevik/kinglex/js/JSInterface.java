package cn.normevik.kinglex.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.normevik.kinglex.util.PhotoImageEngine;
import cn.normevik.kinglex.util.UMShareUtils;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;

/**
 * The page's bridge, added as "android". Picked photos come back to MainActivity's
 * onActivityResult (PictureConfig.CHOOSE_REQUEST), which hands them to the page's
 * transferPhotograph().
 */
public class JSInterface {

	private Activity activity;

	public JSInterface(Activity activity, WebView webView) {
		this.activity = activity;
	}

	/**
	 * Opens the photo picker for up to maxSelectNum images.
	 */
	@JavascriptInterface
	public void choosePhotograph(final int maxSelectNum) {
		// Methods of a JavaScript interface run on a WebView background thread, so the picker is
		// opened on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// maxSelectNum is passed on as the page gave it.
				PictureSelector.create(activity)
						.openGallery(PictureMimeType.ofImage())
						.imageEngine(new PhotoImageEngine())
						.maxSelectNum(maxSelectNum)
						.forResult(PictureConfig.CHOOSE_REQUEST);
			}
		});
	}

	/**
	 * Opens the share panel for a link.
	 */
	@JavascriptInterface
	public void shareLink(final String url, final String title, final String description) {
		// Like the picker, the share panel is built and opened on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UMShareUtils.getInstance().shareWeb(activity, url, title, description);
			}
		});
	}

}
