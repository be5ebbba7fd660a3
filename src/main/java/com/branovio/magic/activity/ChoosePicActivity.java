/*
 * Lists photo albums for the user to pick from. onCreate shows a loading dialog and starts
 * LoadThread, which walks AlbumHelper's static bucket map on a worker thread. For each bucket it
 * posts a message to LoadingHandler, which runs on the main thread, hides the dialog and appends
 * the bucket to the adapter. Tapping a row opens PictureActivity for that album. The endThread
 * flag is shared by both threads and lets onPause or a row tap stop the scan early.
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
import android.widget.ListView;

import com.branovio.magic.AlbumHelper;
import com.branovio.magic.R;
import com.branovio.magic.adapter.ImageBucketAdapter;
import com.branovio.magic.data.ImageBucket;
import com.branovio.magic.utils.DialogLoading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.LogCatBroadcaster;

public class ChoosePicActivity extends Activity implements View.OnClickListener
{
	private Button btnBack;
	private ListView listview;
	private static final int MSG_LOADING_SHOW = 0;
	private static final int MSG_LOADING_DISMISS = 1;
	private static final int MSG_UPDATE_GIVE = 2;
	private DialogLoading loading;
	private AlbumHelper helper;
	private ImageBucketAdapter adpter;
	private List<String> idList;
	/**
	 * Cleared by onPause and by row taps; LoadThread sets it at its start and checks it before
	 * each bucket.
	 */
	private boolean endThread = true;
	public static final String EXTRA_IMAGE_LIST = "imagelist";

	/**
	 * Filled in step with idList, so one index gives both a bucket's key and its data; it is
	 * reassigned on each load.
	 */
	public static List<ImageBucket> dataList;
	public static Activity context;
	public static Bitmap bitmap;

	@Override
	public void onClick(View v)
	{
		openActivity();
	}
	
	/**
	 * Created while the activity is built on the main thread, so its messages run there and may
	 * touch the dialog and adapter.
	 */
	private Handler mHandler = new LoadingHandler(); 
	
	class LoadingHandler extends Handler
	{
		 public void handleMessage(Message msg) 
		 {  
		       switch (msg.what) 
		       {  
		       case MSG_LOADING_SHOW:
		    	   if (loading != null)
				   {
			    		if (!loading.isShowing())
			    			loading.show();  
				   }
		           break;  
		       case MSG_LOADING_DISMISS:
		    	   if (loading != null)
				   {
		    		   if (loading.isShowing())
		    		   loading.dismiss();
				   }
		           break;
		       // The first bucket to arrive hides the loading dialog; later ones find it already
		       // dismissed and only update the list.
		       case MSG_UPDATE_GIVE:
		    	   if (loading != null)
				   {
		    		   if (loading.isShowing())
		    			   loading.dismiss();
				   }
		    	   adpter.addPicture((ImageBucket)msg.obj);
		    	   break;
		       default:
		    	   break;
		       }
		 } 
		 
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// Stops any scan still running, so no more buckets are appended while the album screen
			// is open.
			endThread = false;
			Intent intent;
			try
			{
				intent = new Intent(ChoosePicActivity.this, PictureActivity.class);
				Bundle bundle = new Bundle();
	            // position indexes idList and dataList, which hold buckets in the order the loader
	            // posted them; any failure here is logged and the tap is ignored.
	            bundle.putString("ID", idList.get(position));
	            bundle.putString("Name", dataList.get(position).bucketName);
	            intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.to_top_exit, R.anim.act);
			} catch (Exception e)
			{
				e.printStackTrace();
				Log.e("vvvvvv", e.toString());
			}
		}

	}

	class LoadThread implements Runnable
	{
		public void run()
		{
			endThread = true;
			long time = System.currentTimeMillis();
			idList = new ArrayList<String>();
			dataList = new ArrayList<ImageBucket>();
			// The recent-photos bucket is read and posted before getAllDirectory() runs, so it
			// sits at index 0 and the dialog can close early.
			ImageBucket recentIB = AlbumHelper.bucketList.get(AlbumHelper.RENCENTLY_ID);
			idList.add(AlbumHelper.RENCENTLY_ID);
			dataList.add(recentIB);
			mHandler.obtainMessage(MSG_UPDATE_GIVE, recentIB).sendToTarget();
			helper.getAllDirectory();
			for (Map.Entry<String, ImageBucket> entry : AlbumHelper.bucketList
					.entrySet())
			{
				if(!endThread)
				{
					break;
				}
				String id = entry.getKey();
				if(!AlbumHelper.RENCENTLY_ID.equals(id))
				{
					idList.add(id);
					ImageBucket bucket = entry.getValue();
					dataList.add(bucket);
					// Each bucket's icon is decoded and scaled only once, on this worker thread; a
					// bucket kept from an earlier load reuses its icon.
					if(bucket.bucketIcon==null)
					{
						bucket.bucketIcon = helper.getZipBitmap(helper.getBitmap(bucket.bucketIconPath));
					}
					mHandler.obtainMessage(MSG_UPDATE_GIVE, bucket)
					.sendToTarget();
				}
			}
			Log.e("@@@@", "耗时:" + (System.currentTimeMillis() - time)
					+ "ms");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			openActivity();
		}
		return false;
	}

	private void openActivity()
	{
		// Relies on PictureActivity's static adapter having been set before this screen closes.
		PictureActivity.adpter.addCheck(false);
		ChoosePicActivity.this.finish();
		overridePendingTransition(R.anim.acty, R.anim.to_bottom_exit);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_picture_layout);
		context = this;
		helper = AlbumHelper.getHelper();
		btnBack = (Button) findViewById(R.id.btn_back);
		listview = (ListView) findViewById(R.id.listview_choose_pic);
		btnBack.setOnClickListener(this);
		adpter = new ImageBucketAdapter(this);
		listview.setAdapter(adpter);
		listview.setOnItemClickListener(new ItemClickListener());
		loading = new DialogLoading(this,"正在加载", true);
		loading.show();
		new Thread(new LoadThread()).start();
	}

	@Override
	public void onPause()
	{
		// Ends the scan when the screen leaves the foreground; nothing restarts it afterward.
		endThread = false;
		super.onPause();
	}

}
