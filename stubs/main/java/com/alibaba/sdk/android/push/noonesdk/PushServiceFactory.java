// Stand-in for Alibaba Cloud push SDK's com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
// (not served on Maven Central). Its service registers locally: the device id is made once per
// installation (kept in the app's preferences) instead of being given by the push servers.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {

	private static final String PREFS = "push_stand_in";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static CloudPushService service;

	public static void init(Context context) {
		service = new LocalPushService();
	}

	public static CloudPushService getCloudPushService() {
		return service;
	}

	private static class LocalPushService implements CloudPushService {

		private volatile String deviceId;

		@Override
		public void register(Context context, CommonCallback callback) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String id = prefs.getString(KEY_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_DEVICE_ID, id).apply();
			}
			deviceId = id;
			// Answers at once and never calls onFailed. The SDK answers only after reaching its
			// servers.
			callback.onSuccess("success");
		}

		@Override
		public String getDeviceId() {
			return deviceId;
		}
	}
}
