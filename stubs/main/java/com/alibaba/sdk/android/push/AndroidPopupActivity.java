// Stand-in for Alibaba Cloud push SDK's com.alibaba.sdk.android.push.AndroidPopupActivity (not
// served on Maven Central): the activity that a vendor-channel notification opens. When the
// starting intent carries a notification (EXTRA_TITLE, EXTRA_SUMMARY, EXTRA_EXT as a JSON object),
// onCreate hands it to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AndroidPopupActivity extends Activity {

	public static final String EXTRA_TITLE = "push_title";
	public static final String EXTRA_SUMMARY = "push_summary";
	public static final String EXTRA_EXT = "push_ext";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null || !intent.hasExtra(EXTRA_TITLE)) {
			return;
		}
		Map<String, String> extMap = new HashMap<String, String>();
		String ext = intent.getStringExtra(EXTRA_EXT);
		if (ext != null) {
			try {
				JSONObject json = new JSONObject(ext);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					extMap.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				Log.e("AndroidPopupActivity", "bad notification extras: " + ext, e);
			}
		}
		onSysNoticeOpened(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_SUMMARY), extMap);
	}

	protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
