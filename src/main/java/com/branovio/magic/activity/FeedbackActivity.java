/*
 * Collects feedback text and submits it off the main thread. A tap on submit stores the text in
 * the context field, shows a loading dialog and starts SubmitThread. That thread posts the text
 * with MainActivity.sid through Publish. It then sends a success or failure string back to
 * ResultHandler on the main thread, which closes the dialog and shows the string as a toast. Back
 * and cancel both finish the screen with a slide-right animation.
 */
package com.branovio.magic.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.branovio.magic.R;
import com.branovio.magic.utils.DialogLoading;
import com.branovio.magic.utils.Publish;

import unnamed.LogCatBroadcaster;

public class FeedbackActivity extends Activity
{
	/**
	 * 反馈内容
	 */
	private String context;
	/**
	 * 反馈框
	 */
	private EditText mEdit;
	/**
	 * 返回按钮
	 */
	private Button mCancel;
	/**
	 * 提交按钮
	 */
	private Button mSubmit;
	/**
	 * 加载动画
	 */
	private DialogLoading loading;
	/**
	 * 提交业务类
	 */
	private Publish publish;
	/**
	 * 消息类型：提交结果
	 */
	private static final int MSG_RESULT = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns false without calling super; exit() does the closing itself.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exit();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		findViewById();
		setListener();
	}

	/**
	 * handle网络加载动画
	 */
	private Handler mHandler = new ResultHandler();

	/**
	 * 加载文字handle
	 * 
	 */
	class ResultHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Hides the dialog and shows the text sent by SubmitThread.
			case MSG_RESULT:
				if (loading != null)
				{
					if (loading.isShowing())
						loading.dismiss();
				}
				LoginActivity.showToasts(R.drawable.tips_warning,
						msg.obj.toString());
				break;
			}
		}
	}

	/**
	 * 提交反馈线程
	 * 
	 */
	class SubmitThread implements Runnable
	{
		public void run()
		{
			// Reads the context field set by SubmitClickListener just before this thread started;
			// boldPost is called here so its work stays off the main thread.
			boolean isPost = publish.boldPost(MainActivity.sid, context);
			mHandler.obtainMessage(MSG_RESULT,
					"反馈" + (isPost ? "成功" : "失败")).sendToTarget();
		}

	}

	/**
	 * 结束当前activity
	 */
	private void exit()
	{
		FeedbackActivity.this.finish();
		overridePendingTransition(R.anim.act, R.anim.to_right_exit);
	}

	/**
	 * 初始化控件
	 */
	private void findViewById()
	{
		// The Publish instance is created here, so this must run before any submit can start
		// SubmitThread.
		publish = new Publish();
		mEdit = (EditText) FeedbackActivity.this.findViewById(R.id.edit_feedback);
		mCancel = (Button) FeedbackActivity.this.findViewById(R.id.btn_back);
		mSubmit = (Button) FeedbackActivity.this.findViewById(R.id.btn_submit);
	}

	/**
	 * 给按钮添加监听
	 */
	private void setListener()
	{
		mCancel.setOnClickListener(new CancelClickListener());
		mSubmit.setOnClickListener(new SubmitClickListener());
	}

	/**
	 * 取消按钮监听器
	 * 
	 */
	class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			exit();
		}

	}

	/**
	 * 提交按钮监听器
	 * 
	 */
	class SubmitClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			context = mEdit.getText().toString();
			// Only an exactly empty string is rejected; text made only of spaces is still
			// submitted.
			if ("".equals(context))
				LoginActivity.showToasts(R.drawable.tips_warning, "内容不能为空哦！");
			else
			{
				// A new dialog is made for each submit and stored in the loading field, which
				// ResultHandler later dismisses.
				loading = new DialogLoading(FeedbackActivity.this,"正在提交", true);
				loading.show();
				new Thread(new SubmitThread()).start();
			}
		}

	}
}
