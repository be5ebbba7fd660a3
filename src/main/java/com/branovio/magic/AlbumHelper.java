/*
 * Builds an album model from the device's MediaStore image table and keeps it in two static maps
 * shared by every caller: bucketList maps a bucket id to its ImageBucket, and checkList maps an
 * image id to its selection flag. init must run first, because every query method uses
 * contentResolver and getBitmap's fallback uses context. getAllDirectory creates one bucket per
 * folder with a row count and an icon path. getDirectoryFile replaces one folder's bucket with its
 * full item list, and getRecentlyList stores up to 100 images under RENCENTLY_ID, both ordered by
 * DATE_TAKEN descending. Selection flags carry across these rebuilds because each new item reads
 * its flag from checkList.
 */
package com.branovio.magic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import com.branovio.magic.data.ImageBucket;
import com.branovio.magic.data.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * 包装相册应用
 */
public class AlbumHelper {

    /**
     * Set only by init and used by getBitmap to load the fallback drawable.
     */
    private Context context;
    private ContentResolver contentResolver;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Key for the recent-images bucket, stored in bucketList next to the real MediaStore bucket
     * ids.
     */
    public static final String RENCENTLY_ID = "643922675";  //最近文件夹的假目录id
    /**
     * Static, so it is shared by all instances. Entries are added with false the first time an
     * image id is listed, and the map is cleared only when getHelper creates the instance.
     */
    public static HashMap<String, Boolean> checkList = new HashMap<String, Boolean>();   //所有文件的选中状态
    public static HashMap<String, ImageBucket> bucketList = new HashMap<String, ImageBucket>();   //文件夹图片信息集合
    private static AlbumHelper instance;

    /**
     * Package-private, so getHelper is the usual way in, but every instance shares the static
     * maps.
     */
    AlbumHelper(){

    }

    /**
     * Builds the instance on the first call and clears both maps only then, so later calls get the
     * accumulated state. The new instance has no context until init is called.
     */
    public static AlbumHelper getHelper(){
        if(instance==null){
            instance=new AlbumHelper();
            checkList.clear();
            bucketList.clear();
        }
        return instance;
    }

    /***
     * 清除获取的结果(包括所有图片找文件夹和最近文件夹下的结果)
     * @param isAll
     */
    public void clearResult(boolean isAll){
        // Passing false does nothing. checkList is never cleared here, so selections survive a
        // full clear of the buckets.
        if(isAll){
            bucketList.clear();
        }
    }

    public Bitmap getZipBitmap(Bitmap bitmap){
        // Scales to exactly 150x150 whatever the aspect ratio, with filtering, so a 4000x3000
        // photo comes out squashed to a square.
        Bitmap newBitmap=Bitmap.createScaledBitmap(bitmap,150,150,true);
        // The input is recycled unless it is the result itself (a 150x150 source), so callers
        // must not use the passed bitmap afterwards.
        if(newBitmap!=bitmap){
            bitmap.recycle();
        }
        return newBitmap;
    }

    public Bitmap getBitmap(String path){
        // decodeFile returns null for a missing or undecodable file, and the fallback then returns
        // the item_check drawable instead.
        Bitmap bitmap=BitmapFactory.decodeFile(path);  //获取原图
        if(bitmap==null){
            bitmap=BitmapFactory.decodeResource(context.getResources(),R.drawable.item_check);
        }
        return bitmap;
    }

    public void getAllDirectory(){
        long time=System.currentTimeMillis();
        String[] cols = new String[] { MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        // No selection and no sort order are given, so rows come in the provider's order, and that
        // order decides which row supplies each bucket's icon path.
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null, null);
        // An empty result leaves bucketList unchanged.
        if(cursor.moveToFirst()){
            int bucketIdColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int pathColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Lets each bucket's count be reset exactly once per call. For a folder with 3 rows,
            // the first row resets it to 0 and raises it to 1, the next rows raise it to 2 and 3,
            // and a second call gives 3 again, not 6.
            HashSet<String> counted=new HashSet<String>();   //本次已计数的文件夹
            do{
                String id=cursor.getString(bucketIdColoms);
                // An existing bucket is reused, so a name and icon set earlier are kept. A bucket
                // already filled by getDirectoryFile keeps its imageList, but its count is
                // overwritten with the row count.
                ImageBucket bucket=bucketList.get(id);
                if(bucket==null){
                    bucket=new ImageBucket();
                    bucketList.put(id,bucket);
                    bucket.imageList=new ArrayList<ImageItem>();
                    bucket.bucketIconPath=cursor.getString(pathColoms);
                    bucket.bucketName=cursor.getString(bucketNameColoms);
                }
                // Here count counts rows only, from zero on each pass. imageList stays empty until
                // getDirectoryFile fills the bucket.
                if(counted.add(id)){
                    bucket.count=0;
                }
                ++bucket.count;
            }while(cursor.moveToNext());
            Log.e(TAG+"@@@@","目录总数:"+bucketList.size()+"耗时:"+(System.currentTimeMillis()-time)+"ms");
        }
        cursor.close();
    }

    /**
     * Refreshes the folder buckets, then only logs each bucket's count and icon path.
     */
    public void getDirectory(){
        long time=System.currentTimeMillis();
        getAllDirectory();
        Iterator<Map.Entry<String,ImageBucket>> iterator=bucketList.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String,ImageBucket> entry=iterator.next();
            ImageBucket bucket= entry.getValue();
            Log.e(bucket.bucketName,"数量:"+bucket.count+"   路径:"+bucket.bucketIconPath);
        }
        // This reads the RENCENTLY_ID entry, which is absent until getRecentlyList has stored it.
        Log.e(TAG+"@@@@","目录总数:"+bucketList.size()+"  1:"+(bucketList.get(RENCENTLY_ID)==null?null:bucketList.get(RENCENTLY_ID).bucketName)+"耗时:"+(System.currentTimeMillis()-time)+"ms");
    }

    /**
     * Builds a new bucket on each call and replaces any earlier RENCENTLY_ID entry.
     */
    public void getRecentlyList(){
        long time=System.currentTimeMillis();
        Log.e(TAG,"start");
        String[] cols=new String[]{MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.HEIGHT,MediaStore.Images.Media.WIDTH};
        Cursor cursor=contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cols,null, null,MediaStore.Images.Media.DATE_TAKEN+" DESC");
        if(cursor.moveToFirst()){
            int idColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int pathColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int timeTakenColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int heightColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
            int widthColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            // The loop stops at the smaller of the row count and 100. With 250 rows it stops after
            // 100 items; with 40 rows it stops at 40, on the last row.
            int maxium=cursor.getCount();
            ImageBucket bucket=new ImageBucket();
            bucket.imageList=new ArrayList<ImageItem>();
            bucket.count=0;
            bucket.bucketName="最近文件";
            do{
                String id=cursor.getString(idColoms);
                String path=cursor.getString(pathColoms);
                // DATE_TAKEN is read only for the log line; the ordering comes from the query.
                String timetake=cursor.getString(timeTakenColoms);
                String heigh=cursor.getString(heightColoms);
                String width=cursor.getString(widthColoms);
                Log.e(TAG,id+", time: "+timetake+",path: "+path+",heigth: "+heigh+",width:"+width+"---");
                ImageItem item=new ImageItem();
                item.setImageHeight(heigh);
                item.setImageWidth(width);
                item.setImagePath(path);
                item.setImageId(id);
                // Restores a flag stored by an earlier listing, or registers the id as unselected.
                // getDirectoryFile does the same, so an image shows one selection state in both
                // views.
                if(checkList.get(id)!=null){
                    item.setSelected(checkList.get(id));
                }else{
                    checkList.put(id,false);
                }
                bucket.imageList.add(item);
                bucket.count=bucket.count+1;
                // 最多取100张
                if(bucket.count>=(maxium>100?100:maxium)){
                    break;
                }
            }while(cursor.moveToNext());
            bucketList.put(RENCENTLY_ID,bucket);
            Log.e(TAG+"@@@@"+bucketList.size(),"数量:"+bucket.imageList.size()+"耗时:"+(System.currentTimeMillis()-time)+"ms");
        }else{
            // With no images the recent list is stored empty, so its readers still find it.
            ImageBucket bucket=new ImageBucket();
            bucket.imageList=new ArrayList<ImageItem>();
            bucket.bucketName="最近文件";
            bucketList.put(RENCENTLY_ID,bucket);
        }
        cursor.close();
    }

    /**
     * Filters by BUCKET_ID through a bound argument and takes the display name from the caller. If
     * no rows match, nothing is stored and the existing entry stays.
     */
    public void getDirectoryFile(String bucketId,String bucketName){
        long time=System.currentTimeMillis();
        Log.e(TAG, "start");
        String[] cols=new String[]{MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.HEIGHT,MediaStore.Images.Media.WIDTH};
        Cursor cursor=contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cols,MediaStore.Images.Media.BUCKET_ID+"=?", new String[]{bucketId},MediaStore.Images.Media.DATE_TAKEN+" DESC");
        if(cursor.moveToFirst()){
            int idColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int pathColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int timeTakenColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int heightColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
            int widthColoms=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            // Used only in the log line; bucket.count ends equal to the same number of rows.
            int amount=cursor.getCount();
            ImageBucket bucket=new ImageBucket();
            bucket.imageList=new ArrayList<ImageItem>();
            bucket.count=0;
            bucket.bucketName=bucketName;
            do{
                String id=cursor.getString(idColoms);
                String path=cursor.getString(pathColoms);
                String timetake=cursor.getString(timeTakenColoms);
                String heigh=cursor.getString(heightColoms);
                String width=cursor.getString(widthColoms);
                Log.e(TAG,id+", time: "+timetake+",path: "+path+",heigth: "+heigh+",width:"+width+"---");
                ImageItem item=new ImageItem();
                item.setImageHeight(heigh);
                item.setImageWidth(width);
                item.setImagePath(path);
                item.setImageId(id);
                if(checkList.get(id)!=null){
                    item.setSelected(checkList.get(id));
                }else{
                    checkList.put(id,false);
                }
                bucket.imageList.add(item);
                bucket.count=bucket.count+1;
            }while(cursor.moveToNext());
            // Replaces the bucket made by getAllDirectory with a new object that has no
            // bucketIconPath set. References to the old bucket no longer match the map.
            bucketList.put(bucketId,bucket);
            // This also reads the RENCENTLY_ID entry, which is absent until getRecentlyList has
            // filled it.
            Log.e(TAG+"@@@@hh"+bucketList.size()+"*"+(bucketList.get(RENCENTLY_ID)==null?null:bucketList.get(RENCENTLY_ID).count),bucketId+"下图片总数:"+amount+"耗时:"+(System.currentTimeMillis()-time)+"ms");
        }
        cursor.close();
    }

    /***
     * 获取Images的初始化工作
     * @param context
     */
    public void init(Context context) {
        // Only the first context is kept, and later calls with another context are ignored.
        // Because the helper is a singleton, that context is held as long as the instance lives.
        if(this.context==null){
            this.context = context;
            contentResolver = context.getContentResolver();
        }
    }

}
