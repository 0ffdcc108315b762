package cn.normevik.kinglex.alipush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.normevik.kinglex.activity.MainActivity;

import com.alibaba.sdk.android.push.MessageReceiver;

/**
 * Receives the push SDK's notification events; an opened notification starts MainActivity with
 * the extras that AliNotificationHandler makes from the notification's extra JSON.
 */
public class AliMessageReceiver extends MessageReceiver {

	private static String TAG = AliMessageReceiver.class.getSimpleName();

	@Override
	protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
		Log.i(TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
		Intent intent = new Intent(context, MainActivity.class);
		// The receiver's context is not an activity, so starting one from it needs
		// FLAG_ACTIVITY_NEW_TASK. Without the flag, Android refuses the start.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(AliNotificationHandler.makeBundle(extraMap));
		context.startActivity(intent);
	}

}
