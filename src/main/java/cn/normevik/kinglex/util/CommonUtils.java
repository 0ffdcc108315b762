/*
 * Hands a url to whichever app can view it.
 */
package cn.normevik.kinglex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonUtils {

	/**
	 * Opens url in the system browser.
	 */
	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag lets a context that is not an activity start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
