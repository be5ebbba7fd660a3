/*
 * Shows the pictures of one album, or the recent list when the ID extra is empty, in a grid where
 * the user can pick up to nine to send back to MainActivity. LoadThread runs off the main thread:
 * it asks AlbumHelper to fill the bucket, decodes each image and its thumbnail, and posts each
 * item to MessageHandler, which adds it to adpter on the main thread. Selection state sits in
 * static fields shared with PictureAdapter, AlbumHelper and MainActivity, so the clear and confirm
 * buttons edit those fields directly. The back key and the refresh button both reopen
 * ChoosePicActivity and finish this screen.
 */
package com.branovio.magic.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.branovio.magic.AlbumHelper;
import com.branovio.magic.R;
import com.branovio.magic.adapter.PictureAdapter;
import com.branovio.magic.data.ImageBucket;
import com.branovio.magic.data.ImageItem;
import com.branovio.magic.utils.DialogLoading;

import java.util.Map;

import unnamed.LogCatBroadcaster;

public class PictureActivity extends Activity implements View.OnClickListener {

	/**
	 * Replaced with a new adapter in each onCreate, so it always refers to the adapter of the most
	 * recently created screen.
	 */
	public static PictureAdapter adpter;
	private GridView gridView;
	private Handler mHandler = new MessageHandler();
	/**
	 * Codes 0 and 1 show or dismiss the loading dialog; code 2 carries an ImageItem in obj and its
	 * load run number in arg1.
	 */
	private static final int MSG_LOADING_SHOW = 0, MSG_LOADING_DISMISS = 1,
			MSG_UPDATE_GIVE = 2;
	private Button btnBack, btnRefresh, btnClear, btnConfirm;
	private AlbumHelper helper;
	private DialogLoading loading;
	private String IndexId, IndexName;
	private TextView tvTitle;
	/**
	 * Copy of the shared PictureAdapter.count, taken after each tap.
	 */
	private int count = 0;
	/**
	 * onPause sets this to false to stop the running loop; each run sets it back to true when it
	 * starts.
	 */
	private boolean endThread = true;
	/**
	 * Counts the load runs started here. A run stops, and the images it posts are dropped, once a
	 * later run has started.
	 */
	private volatile int loads = 0;

	class LoadThread implements Runnable {
		/**
		 * Taken when the LoadThread is constructed, before it starts. For example, onCreate builds
		 * run 1, then the clear button builds run 2, so loads is 2 and run 1 fails its check at
		 * the next item.
		 */
		private final int run = ++loads;

		public void run() {
			endThread = true;
			long time = System.currentTimeMillis();
			Log.e("", "start");
			// Either call must leave a bucket under IndexId in AlbumHelper.bucketList for the
			// lookup below.
			if (IndexId.equals(AlbumHelper.RENCENTLY_ID)) {
				helper.getRecentlyList();
			} else {
				helper.getDirectoryFile(IndexId, IndexName);
			}
			int index = 0;
			ImageBucket bucket = AlbumHelper.bucketList.get(IndexId);
			for (ImageItem item : bucket.imageList) {
				// Checked before each item, so a pause or a newer run stops the loop between
				// images, not in the middle of one.
				if (endThread && run == loads) {
					Bitmap bmp = helper.getBitmap(item.getImagePath());
					// The item keeps both the full bitmap and the compressed one, but the grids
					// only draw the thumbnail.
					Bitmap thumbnailBmp = helper.getZipBitmap(bmp);
					item.setImage(bmp);
					item.setThumbnailImage(thumbnailBmp);
					/***
					 * 第一张图的缩略图作为相册的预览图
					 */
					if (index == 0) {
						bucket.bucketIcon = thumbnailBmp;
					}
					// Adapters are changed only on the main thread, so the item goes through the
					// handler with its run number in arg1.
					mHandler.obtainMessage(MSG_UPDATE_GIVE, run, 0, item).sendToTarget();
					index++;
				} else {
					break;
				}
			}
			Log.e("@@@@", "耗时:" + (System.currentTimeMillis() - time) + "ms" + "    "
					+ AlbumHelper.bucketList.size());
		}
	}

	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADING_SHOW:
				if (loading != null && !loading.isShowing())
					loading.show();
				break;
			case MSG_LOADING_DISMISS:
				if (loading != null && loading.isShowing())
					loading.dismiss();
				break;
			case MSG_UPDATE_GIVE:
				// A superseded run may still have messages in the queue after a clear, and those
				// are dropped here.
				if (msg.arg1 == loads)
					adpter.addPhoto((ImageItem) msg.obj);
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_layout);
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		Bundle bundle = this.getIntent().getExtras();
		IndexId = bundle.getString("ID");
		IndexName = bundle.getString("Name");
		// The intent must carry extras with an "ID" string; an empty one selects the recent list.
		if (IndexId.equals(""))
			IndexId = AlbumHelper.RENCENTLY_ID;
		// The new adapter starts with no picks of its own, but the static count and checkList keep
		// earlier picks, so the label below can show a carried-over number.
		adpter = new PictureAdapter(this);
		tvTitle = (TextView) findViewById(R.id.tv_center_title);
		tvTitle.setText(IndexName);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnRefresh = (Button) findViewById(R.id.btn_pictrue_refresh);
		btnClear = (Button) findViewById(R.id.btn_picture_clear);
		btnConfirm = (Button) findViewById(R.id.btn_picture_confirm);
		gridView = (GridView) findViewById(R.id.pictrue_Grid);
		gridView.setAdapter(adpter);
		btnConfirm.setText(PictureAdapter.count == 0 ? "确定" : "确定(" + PictureAdapter.count
				+ ")");
		gridView.setOnItemClickListener(new ItemClickListener());
		btnClear.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		new Thread(new LoadThread()).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Undoes the picks made on this screen before leaving, so the shared lists keep only
			// earlier picks.
			adpter.addCheck(false);
			if (ChoosePicActivity.context != null) {
				ChoosePicActivity.context.finish();
			}
			PictureActivity.this.finish();
			PictureActivity.this.overridePendingTransition(R.anim.acty, R.anim.to_bottom_exit);
			break;
		case R.id.btn_pictrue_refresh:
			openActivity();
			break;
		case R.id.btn_picture_clear:
			// Resets every shared selection list and count, rebuilds the main grid with just
			// addItem, then empties this grid and starts a run that supersedes the old one.
			AlbumHelper.checkList.clear();
			PictureAdapter.checkList.clear();
			PictureAdapter.count = 0;
			MainActivity.pictureList.clear();
			MainActivity.adpter.clearPhoto();
			MainActivity.adpter.addPhoto(MainActivity.addItem);
			adpter.clear();
			new Thread(new LoadThread()).start();
			btnConfirm.setText("确定");
			LoginActivity.showToasts(R.drawable.tips_smile, "已清空");
			break;
		case R.id.btn_picture_confirm:
			MainActivity.pictureList.clear();
			MainActivity.adpter.clearPhoto();
			// Rebuilt from a HashMap, so the order of the picks is not kept.
			for (Map.Entry<String, ImageItem> entry : PictureAdapter.checkList.entrySet()) {
				ImageItem item = entry.getValue();
				MainActivity.pictureList.add(item);
				MainActivity.adpter.addPhoto(item);
			}
			// addItem is always appended last, after the chosen pictures.
			MainActivity.adpter.addPhoto(MainActivity.addItem);
			if (ChoosePicActivity.context != null) {
				ChoosePicActivity.context.finish();
			}
			PictureActivity.this.finish();
			PictureActivity.this.overridePendingTransition(R.anim.acty, R.anim.to_bottom_exit);
			break;
		default:
			break;
		}
	}

	/**
	 * 图片点击事件
	 * 
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			adpter.changeState(position);
			count = PictureAdapter.count;
			// changeState has already refused the pick but left count at 10; decrementing it
			// brings it back to 9, and the label keeps its old text.
			if (count > 9) {
				LoginActivity.showToasts(R.drawable.tips_warning, "最多选择9张哦");
				PictureAdapter.count--;
			} else {
				btnConfirm.setText(count == 0 ? "确定" : "确定(" + count + ")");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			openActivity();
			break;
		}
		return false;
	}

	/**
	 * Both the back key and refresh lead here, returning to the album chooser and finishing this
	 * screen.
	 */
	private void openActivity() {
		Intent intent = new Intent(PictureActivity.this, ChoosePicActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.from_in_left, R.anim.act);
		PictureActivity.this.finish();
	}

	@Override
	public void onPause() {
		endThread = false;
		super.onPause();
	}
}
