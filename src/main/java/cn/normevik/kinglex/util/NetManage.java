/*
 * Checks through the connectivity service whether the device currently has a connected network.
 */
package cn.normevik.kinglex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetManage {

	/**
	 * @return whether a network connection is up
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

}
