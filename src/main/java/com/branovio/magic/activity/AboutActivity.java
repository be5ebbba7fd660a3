/*
 * Shows an about screen with a back button and a join-group button. The back button and the
 * hardware back key both go through exit(), which finishes the activity with a slide-right
 * animation. The join button builds a view intent from a group key and hands it to whatever
 * installed app handles that URI scheme.
 */
package com.branovio.magic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.branovio.magic.R;

import unnamed.LogCatBroadcaster;

public class AboutActivity extends Activity
{
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns false without calling super, so the back key is reported as not handled; exit()
		// does the closing itself.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exit();
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		Button btn_back = (Button) AboutActivity.this
				.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new BackClickListener());
		Button btn_addGroup = (Button) AboutActivity.this
				.findViewById(R.id.btn_addGroup);
		btn_addGroup.setOnClickListener(new AddGroupClickListener());
	}

	/**
	 * 返回按钮监听器
	 * 
	 */
	class BackClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			exit();
		}

	}

	/**
	 * 加入群按钮监听器
	 * 
	 */
	class AddGroupClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			AboutActivity.this.joinQQGroup("YOUR_QQ_GROUP_KEY");
		}

	}

	/**
	 * 结束当前activity
	 */
	private void exit()
	{
		AboutActivity.this.finish();
		// Called right after finish() so the custom exit animation replaces the default
		// transition.
		overridePendingTransition(R.anim.act, R.anim.to_right_exit);
	}

	/**
	 * 加群逻辑
	 * 
	 * @param key
	 *            群密钥
	 * @return 是否成功
	 */
	public boolean joinQQGroup(String key)
	{
		Intent intent = new Intent();
		// 此Uri为该群的Uri链接
		intent.setData(Uri
				.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
						+ key));
		// If no installed app can handle the URI, startActivity throws and the method returns
		// false instead of letting the exception escape.
		try
		{
			startActivity(intent);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}

}
