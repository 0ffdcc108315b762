// Stand-in for the Umeng share SDK's com.umeng.socialize.ShareAction (not served on Maven
// Central): open() shows a panel listing the display list's platforms; choosing one hands the
// link (title, description, url) to the system's share sheet. close() closes the panel.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

	private final Activity activity;
	private UMWeb web;
	private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
	private AlertDialog panel;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction withMedia(UMWeb web) {
		this.web = web;
		return this;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		this.displayList = list;
		return this;
	}

	public void open() {
		String[] names = new String[displayList.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = displayList[i].toString();
		}
		panel = new AlertDialog.Builder(activity)
				.setTitle(web.getTitle())
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent send = new Intent(Intent.ACTION_SEND);
						send.setType("text/plain");
						send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
						send.putExtra(Intent.EXTRA_TEXT, web.getDescription() + " " + web.toUrl());
						activity.startActivity(Intent.createChooser(send, displayList[which].toString()));
					}
				})
				.show();
	}

	public void close() {
		if (panel != null) {
			panel.dismiss();
		}
	}
}
