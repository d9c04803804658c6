/*
 * Shows a file as an ImageView: the constructor at once displays an icon chosen from the path's
 * extension, and for images, videos or audio and APKs it schedules LoadImage 50 ms later to
 * replace that icon with a thumbnail. Extension matching uses mImagePath, the lowercased absolute
 * path, which is set only when the file exists. Image and video thumbnails are cached in thumb
 * files found through AppUtil, so later views can read them instead of regenerating them. mWidth
 * and mHeight size generated image thumbnails.
 */
package com.velleren.cameraremotebluetooth.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velleren.cameraremotebluetooth.R;
import com.velleren.cameraremotebluetooth.util.AppUtil;

import java.io.File;

public class MyImageView2 extends ImageView
{
	private File mFile;
	private String mImagePath;
	private int mIcon;
	private boolean mUseIcon=false;
	private int mWidth;
	private int mHeight;
    private Bitmap mBitmap;

    public MyImageView2(Context context)
    {
        super(context);
    }

	/**
	 * A positive icon skips the extension lookup, so PrepareIconAndCheckImageLoadable returns
	 * false and the view keeps that icon with no later image load.
	 */
	@SuppressWarnings("deprecation")
	public MyImageView2(Context context, File file,boolean useIcon, int icon, int width, int height)
    {
        super(context);
        mFile=file;
        if (mFile.exists())
        {
        	mImagePath=mFile.getAbsolutePath().toLowerCase();
        }
        mWidth=width;
        mHeight=height;
        mUseIcon=useIcon;
        mIcon=icon;
        boolean isLoadable=true;
        // The editor preview and missing files get the unknown icon with CENTER scaling and
        // nothing is scheduled.
        if (this.getRootView().isInEditMode() || !file.exists())
        {
        	mUseIcon=true;
        	mIcon=R.drawable.ic_menu_list_unknown;
        	SetImage();
        	return;
        }
        isLoadable=PrepareIconAndCheckImageLoadable();
        if (isLoadable && !mUseIcon)
        {
        	// load the real image shortly after the icon is shown
			LoadImageHandler.removeCallbacks(LoadImageRunnable);
    		// Removing pending callbacks first keeps at most one load queued for this view. The
    		// handler field is already set here because field initializers run before the
    		// constructor body.
    		LoadImageHandler.postDelayed(LoadImageRunnable, 50);
        }
        else mUseIcon=true;
    }	
    
    /**
     * Returns true only when no icon was preset and the extension is a picture, video or audio, or
     * APK type. A .dng file counts as loadable here, but LoadImage has no branch for it, so it
     * keeps the picture icon. Directories are centred unscaled and files use FIT_CENTER.
     */
    public boolean PrepareIconAndCheckImageLoadable()
    {
    	boolean isLoadable=false;
        try
        {
        	if (mUseIcon || mFile.exists())
        	{
	             if (mIcon<=0)
	             {
		             if (mFile.isDirectory())	mIcon=R.drawable.ic_action_folder_setting_48;
		             else if (mImagePath.endsWith(".jpg") || mImagePath.endsWith(".png") || mImagePath.endsWith(".gif") || mImagePath.endsWith(".dng"))
		             {	
		            	 isLoadable=true;
		            	 mIcon=R.drawable.ic_action_picture;
		             }
		             else if (mImagePath.endsWith(".mp4") || mImagePath.endsWith(".mp3") || mImagePath.endsWith(".mov") || mImagePath.endsWith(".avi"))
		             {
		            	 isLoadable=true;
		            	 mIcon=R.drawable.ic_action_video;
		             }
		             else if (mImagePath.endsWith(".apk")) 
		             {	
		            	 isLoadable=true;
		            	 mIcon=R.drawable.sym_def_app_icon;
		             }
		             else if (mImagePath.endsWith(".gps") || mImagePath.endsWith(".gpx")) mIcon=R.drawable.ic_action_place;
		             else if (mImagePath.endsWith(".pdf")) mIcon=R.drawable.ic_menu_list_pdf;
		             else if (mImagePath.endsWith(".zip") || mImagePath.endsWith(".gz") || mImagePath.endsWith(".7z") || mImagePath.endsWith(".rz") 
		             		|| mImagePath.endsWith(".rar") || mImagePath.endsWith(".tar")) mIcon=R.drawable.ic_menu_list_zip;
		             else if (mImagePath.endsWith(".xlsx") || mImagePath.endsWith(".xls")) mIcon=R.drawable.ic_menu_list_xls;
		             else if (mImagePath.endsWith(".gpx") || mImagePath.endsWith(".gpx")) mIcon=R.drawable.ic_action_place;
		             else if (mImagePath.endsWith(".txt") || mImagePath.endsWith(".htm") || mImagePath.endsWith(".html") || mImagePath.endsWith(".doc")
		            		 || mImagePath.endsWith(".xml") || mImagePath.endsWith(".csv") || mImagePath.endsWith(".docx") || mImagePath.endsWith(".rtf")) mIcon=R.drawable.ic_menu_list_txt;
		             else  mIcon=R.drawable.ic_menu_list_unknown; 
	             }
	             if (mFile.isDirectory()) 
	             {
	            	if (this.getScaleType()!=ImageView.ScaleType.CENTER) this.setScaleType(ImageView.ScaleType.CENTER);
	            }
	            else
	            {
	            	if(this.getScaleType()!=ImageView.ScaleType.FIT_CENTER) this.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            }
	            mBitmap=BitmapFactory.decodeResource(AppShared.gResources, mIcon);
	            this.setImageBitmap(mBitmap);
        	}
        	else
        	{
        		// Reached when the file is missing and no icon was requested.
        		mIcon=R.drawable.ic_menu_list_unknown;
        		mBitmap=BitmapFactory.decodeResource(AppShared.gResources, mIcon);
	            this.setImageBitmap(mBitmap);
        		if(this.getScaleType()!=ImageView.ScaleType.FIT_CENTER) this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	}
	    }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        return isLoadable;
    }
    
    /**
     * With mUseIcon it decodes and centres the icon; otherwise it shows whatever mBitmap currently
     * holds, scaled with FIT_CENTER.
     */
    public void SetImage()
    {
    	try
        {
            if (mUseIcon)	
            {
            	mBitmap=BitmapFactory.decodeResource(AppShared.gResources, mIcon);
            	this.setImageBitmap(mBitmap);
            	if(this.getScaleType()!=ImageView.ScaleType.CENTER) this.setScaleType(ImageView.ScaleType.CENTER);
            }
            else 
            {
            	this.setImageBitmap(mBitmap);
            	if (this.getScaleType()!=ImageView.ScaleType.FIT_CENTER) this.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
        catch (Exception exp)
        {
        	exp.printStackTrace();
        }
	}

	public void LoadImage()
    {
        try
        {
        	if (mImagePath.toLowerCase().endsWith(".jpg") || mImagePath.toLowerCase().endsWith(".png") || mImagePath.toLowerCase().endsWith(".gif"))
        	{
        		// An existing thumb file is decoded directly; otherwise a thumbnail sized to
        		// mWidth x mHeight is generated and saved at quality 75.
        		String thumbPath = AppUtil.GetThumbPath(mImagePath);
        		if (AppUtil.ThumbFileExists(thumbPath))	
        			mBitmap=BitmapFactory.decodeFile(thumbPath);
        		else
        		{
        			mBitmap=AppUtil.GetThumbnailSize(mFile.getAbsolutePath(), mWidth, mHeight);
        			AppUtil.SaveThumbFile(mBitmap, thumbPath, 75);
        		}
        	}
        	else if (mImagePath.toLowerCase().endsWith(".mp4") || mImagePath.toLowerCase().endsWith(".mp3") || mImagePath.toLowerCase().endsWith(".mov") || mImagePath.endsWith(".avi"))
        	{
        		String thumbPath = AppUtil.GetThumbPath(mImagePath);
        		if (AppUtil.ThumbFileExists(thumbPath))	
        		{
        			mBitmap=BitmapFactory.decodeFile(thumbPath);
        		}
        		else if (Integer.parseInt(Build.VERSION.SDK)<Build.VERSION_CODES.FROYO)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inDither=false;                     //Disable Dithering mode
					options.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
					options.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
					options.inTempStorage=new byte[32 * 1024]; 
					mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
				}
				else
				{
					mBitmap = ThumbnailUtils.createVideoThumbnail(mFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
					// When no frame can be extracted the video icon is used instead, and that icon
					// is then saved as the thumb file, so later loads read the icon back.
					if (mBitmap==null)
						mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
					if (mBitmap!=null)
						AppUtil.SaveThumbFile(mBitmap, thumbPath, 75);
				}
        	}
        	else if (mImagePath.toLowerCase().endsWith(".apk"))
        	{
        		// APK icons are not written to a thumb file and are extracted again on every load.
        		mBitmap = AppUtil.GetApkIcon(AppShared.gContext,mFile.getPath());
        		if (mBitmap==null)
        			mBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.sym_def_app_icon);
        	}
        	// When no branch matched, mBitmap still holds the icon decoded in
        	// PrepareIconAndCheckImageLoadable, so the icon is shown again.
        	this.setImageBitmap(mBitmap);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
    }
	
	/**
	 * Created without a Looper, so it posts to the looper of the thread that constructs the view.
	 */
	public final Handler LoadImageHandler=new Handler();
	public final Runnable LoadImageRunnable=new Runnable() 
	{
		@Override
	    public void run() 
		{
			LoadImage();
		}
	};
}
