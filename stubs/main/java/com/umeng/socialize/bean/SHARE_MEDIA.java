// Stand-in for the Umeng share SDK's com.umeng.socialize.bean.SHARE_MEDIA (not served on Maven
// Central): the platforms the app lists.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * The SDK's enum has many more platforms.
	 */
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
