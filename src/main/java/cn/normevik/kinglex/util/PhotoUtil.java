package cn.normevik.kinglex.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picked image as base64 text (no line breaks) for a data url.
 */
public class PhotoUtil {

	private static String TAG = PhotoUtil.class.getSimpleName();

	/**
	 * @return the file's bytes in base64, or null if it cannot be read
	 */
	public static String imageToBase64(String path) {
		try {
			// FileNotFoundException is an IOException, so a missing file also gives null.
			return toBase64(new FileInputStream(path));
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + path, e);
			return null;
		}
	}

	/**
	 * @return the bytes behind uri (content or file) in base64, or null if they cannot be read
	 */
	public static String imageToBase64(Context context, Uri uri) {
		try {
			// toBase64 closes the stream.
			return toBase64(context.getContentResolver().openInputStream(uri));
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + uri, e);
			return null;
		}
	}

	private static String toBase64(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole image is held in memory as bytes and again as text about 4/3 as long. For
			// example, 3 MB of bytes becomes about 4 MB of base64.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}

}
