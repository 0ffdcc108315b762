// Stand-in for JPush's cn.jpush.android.service.WakedResultReceiver (not served on Maven
// Central): the wake broadcast ACTION_WAKED (int extra EXTRA_WAKE_TYPE) goes to onWake.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WakedResultReceiver extends BroadcastReceiver {

	public static final String ACTION_WAKED = "cn.jpush.android.intent.WakedReceiver";
	public static final String EXTRA_WAKE_TYPE = "wakeType";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_WAKED.equals(intent.getAction())) {
			onWake(intent.getIntExtra(EXTRA_WAKE_TYPE, 0));
		}
	}

	public void onWake(int wakeType) {
		Log.i("WakedResultReceiver", "woken by another app's push service, wakeType: " + wakeType);
	}
}
