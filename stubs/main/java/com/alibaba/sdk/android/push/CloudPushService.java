// Stand-in for Alibaba Cloud push SDK's com.alibaba.sdk.android.push.CloudPushService (not served
// on Maven Central): only the members the app calls.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {

	/** Registers the device with the push service; the callback gets the outcome. */
	void register(Context context, CommonCallback callback);

	/** @return the device id given at registration, or null before it */
	String getDeviceId();
}
