// Stand-in for the Umeng share SDK's com.umeng.socialize.UMShareAPI (not served on Maven
// Central). The stand-in's share panel hands links to the system's share sheet, so there are no
// platform clients whose activity results or resources need passing on or freeing.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

	private static UMShareAPI instance;

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null) {
			instance = new UMShareAPI();
		}
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void release() {
	}
}
