/*
 * Requests only the runtime permissions not yet granted, optionally after the user confirms an
 * explanatory dialog; the answer comes back with REQUEST_CODE.
 */
package cn.normevik.kinglex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

	/**
	 * The request code that the activity's onRequestPermissionsResult receives for these requests.
	 */
	public static final int REQUEST_CODE = 100;

	/**
	 * Asks for those of the permissions not yet granted; a message, if given, is shown first and
	 * the request follows its confirmation.
	 */
	public static void requestPermissions(final Activity activity, String message, String[] permissions) {
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		// When every permission is already granted, nothing is asked and no dialog shows.
		if (denied.isEmpty()) {
			return;
		}
		final String[] request = denied.toArray(new String[denied.size()]);
		if (message == null) {
			ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
			return;
		}
		// The dialog has only a confirm button; closing it any other way skips the request.
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
					}
				})
				.show();
	}

}
