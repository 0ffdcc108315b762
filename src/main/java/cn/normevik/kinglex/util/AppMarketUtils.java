package cn.normevik.kinglex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app markets installed on the device and opening this app's page in one of them.
 */
public class AppMarketUtils {

	/**
	 * @return the package names of the installed app markets
	 */
	public static List<String> getAppMarketList(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The list holds one entry per matching activity, so a market package with two such
		// activities appears twice.
		intent.addCategory(Intent.CATEGORY_APP_MARKET);
		List<String> markets = new ArrayList<String>();
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			markets.add(info.activityInfo.packageName);
		}
		return markets;
	}

	/**
	 * @return whether the market can show this app's details page (market://details)
	 */
	public static boolean isAvailable(Context context, String marketPkg) {
		// Checks this app's own details page, not one for an arbitrary package as in
		// launchAppDetail.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.setPackage(marketPkg);
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}

	/**
	 * Opens the app's details page in the given market, or in any market if marketPkg is empty.
	 */
	public static void launchAppDetail(Context context, String appPkg, String marketPkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
		if (!TextUtils.isEmpty(marketPkg)) {
			intent.setPackage(marketPkg);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// startActivity throws ActivityNotFoundException if no app handles the link.
		context.startActivity(intent);
	}

}
