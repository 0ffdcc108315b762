// Stand-in for Alibaba Cloud push SDK's com.alibaba.sdk.android.push.MessageReceiver (not served
// on Maven Central): the broadcast ACTION_NOTIFICATION_OPENED (extras "title", "summary" and
// "extraMap", the notification's extra JSON) goes to onNotificationOpened.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MessageReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"),
					intent.getStringExtra("extraMap"));
		}
	}

	protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);
}
