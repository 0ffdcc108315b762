// Stand-in for Alibaba Cloud push SDK's com.alibaba.sdk.android.push.CommonCallback (not served
// on Maven Central).
package com.alibaba.sdk.android.push;

public interface CommonCallback {

	void onSuccess(String response);

	void onFailed(String errorCode, String errorMessage);
}
