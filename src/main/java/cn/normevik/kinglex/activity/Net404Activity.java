/*
 * Shows an offline error screen. Tapping the refresh area checks connectivity again and either
 * shows a no-network toast or starts MainActivity. The back key goes through the application's
 * shared exit handling.
 */
package cn.normevik.kinglex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.normevik.kinglex.R;
import cn.normevik.kinglex.sys.SysApplication;
import cn.normevik.kinglex.util.NetManage;

public class Net404Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_404);
		SysApplication.getInstance(getApplicationContext()).addActivity(this);
		
		RelativeLayout refreshLayout =  findViewById(R.id.layout_shuaxin);
		refreshLayout.setClickable(true);
		refreshLayout.setFocusable(true);
		refreshLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// This screen is not finished, so it stays in the back stack under the new
				// MainActivity.
				if (!NetManage.isConnNet(Net404Activity.this)) {
						Toast.makeText(Net404Activity.this,
								R.string.notnet, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(Net404Activity.this,
								MainActivity.class);
						startActivity(intent);
					}

				
			}
		});
	}

	/**
	 * 窗口按键控制
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never returns to an earlier screen from here; SysApplication.exitByBack decides the
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			return SysApplication.getInstance(getApplicationContext())
					.exitByBack(this, keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
