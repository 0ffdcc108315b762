/*
 * Checks on a background thread whether the server offers a newer build than the installed one,
 * and reports the answer to the caller's Handler. getLastVersion fetches JSON from the URL in the
 * kinglex_app_version resource. checkVersion compares its lastVersionNo with the installed
 * versionCode and sends a Message whose arg1 is 1 for a newer build, else 0. For a newer build it
 * also stores lastVersion in SysApplication, where the download step reads it.
 */
package cn.normevik.kinglex.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.normevik.kinglex.R;
import cn.normevik.kinglex.sys.SysApplication;
import cn.normevik.kinglex.util.HttpClientHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionService {

	private static final String TAG = CheckVersionService.class
			.getSimpleName();


	/**
	 * 从服务器获取版本信息(json)并比对版本号
	 * 
	 * @param context
	 */
	public static void checkVersion(final Context context, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					// getLastVersion returns null on any failure; toString then throws, the catch
					// below prints it, and the handler receives no message at all.
					String versionJson = getLastVersion(context);
					JSONObject versionInfo = new JSONObject(versionJson.toString());

					//以数字形式接收版本信息，比较大小时避免字符串造成的bug
					int lastVersionNo = Integer
							.parseInt(versionInfo.getString("lastVersionNo"));
					String lastVersion = versionInfo.getString("lastVersion");
					int currentVersion = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode;

					//线程通信：通知主界面版本信息
					Message msg = new Message();
					Log.i(TAG, "currentVersion-----" + currentVersion);
					// Example: server lastVersionNo 12 against installed versionCode 11 gives arg1
					// 1; 11 or lower gives arg1 0.
					if (lastVersionNo > currentVersion) {// 版本不一致
						Log.i(TAG, "lastVersion-----" + lastVersionNo);
						msg.arg1 = 1; //version_found
						handler.sendMessage(msg);
						//保存服务端获得的最新版本信息至全局变量，以便下载时调用
						SysApplication application = SysApplication.getInstance(context.getApplicationContext());
						// DownloadVersionService appends this value to the download base URL to
						// form the APK file name.
						application.setAppLastVersion(lastVersion);
					}else{
						msg.arg1 = 0;
						handler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();

	}
	
	/**
	 * Returns the raw response body only when the status is 200 and the JSON field success is
	 * true; otherwise it returns null.
	 */
	private static String getLastVersion(Context context){
		String result = null;
		try {
			String versionUrl = context.getResources().getString(R.string.kinglex_app_version);
			HttpGet request = new HttpGet(versionUrl);
			HttpResponse response = HttpClientHelper.getHttpClient().execute(request);
			int resCode = response.getStatusLine().getStatusCode();
			Log.i(TAG, "resCode = " + resCode);
			if( resCode == 200 ){
				String body = EntityUtils.toString(response.getEntity(),"utf-8");
				Log.i(TAG, "result = " + body);
				// The body is parsed here only to read success; a missing or non-boolean success
				// throws JSONException, which leaves result null.
				if( body != null && !"".equals(body)
						&& new org.json.JSONObject(body).getBoolean("success") ){
					result = body;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "获取服务端版本出错");
		}
		return result;
	}
}
