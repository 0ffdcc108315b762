package cn.normevik.kinglex.base;

import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

/**
 * Base of the app's activities: the push SDK's popup activity (it hands an opened system
 * notification to onSysNoticeOpened), whose subclasses build their views in intView().
 */
public abstract class BaseActivity extends AndroidPopupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the popup activity's own onCreate, so subclasses build their views on an
		// already created activity.
		intView();
	}

	/**
	 * Builds the activity's views and starts its work; called once from onCreate.
	 */
	public abstract void intView();

}
