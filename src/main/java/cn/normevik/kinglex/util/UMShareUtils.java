package cn.normevik.kinglex.util;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares links through the share SDK's panel; keeps the last panel so that it can be closed.
 */
public class UMShareUtils {

	/**
	 * Created on first use and then shared for the whole process.
	 */
	private static UMShareUtils instance;
	private ShareAction shareAction;

	public static synchronized UMShareUtils getInstance() {
		if (instance == null) {
			instance = new UMShareUtils();
		}
		return instance;
	}

	public ShareAction getShareAction() {
		return shareAction;
	}

	/**
	 * Opens the share panel for a web link.
	 */
	public void shareWeb(Activity activity, String url, String title, String description) {
		UMWeb web = new UMWeb(url);
		web.setTitle(title);
		web.setDescription(description);
		// Each call replaces the kept panel, so getShareAction reaches only the newest one.
		shareAction = new ShareAction(activity).withMedia(web)
				.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
		shareAction.open();
	}

}
