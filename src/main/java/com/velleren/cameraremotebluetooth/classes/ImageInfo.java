/*
 * Holds an image's id and file path together with cached bitmaps built from that file: the decoded
 * full image, a mutable adjusted copy and a scaled thumbnail. Every bitmap getter decodes the file
 * at mPath again into mBitmap before it works. The adjusted copy is made once and reused until
 * ClearImages drops it, and the thumbnail getters scale from either the fresh decode or that copy.
 * SetBitmapAdjusted can write the adjusted copy back over the same path. The show, selected and
 * paint-mode fields are only stored and returned.
 */
package com.velleren.cameraremotebluetooth.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;

import com.velleren.cameraremotebluetooth.util.AppUtil;

public class ImageInfo
{
	private String mPath; 
	private long mId;
	private boolean mShow = true;
	private boolean mSelected = false;
	/**
	 * Defaults to ADD, which toString writes as "add"; any other mode is written as "null".
	 */
	private PorterDuff.Mode mPaintMode = PorterDuff.Mode.ADD;
	private Bitmap mThumb;
	private Bitmap mBitmapAdjusted;
	private Bitmap mBitmap;
	private Bitmap mThumbPreview;

	public ImageInfo()
	{
	};
	
	public ImageInfo(long id, String path)
	{
		mPath=path;
		mId=id;
	};
	
	public ImageInfo(long id, String path,Bitmap bitmap)
	{
		mId=id;
		mPath=path;
		mBitmap=bitmap;
	};
	
	public ImageInfo(long id, String path, PorterDuff.Mode paintMode)
	{
		mPath=path;
		mId=id;
		mPaintMode=paintMode;
	};
	
	public String GetPath()
	{
		return mPath;
	}
	
	public void SetPath(String value)
	{
		mPath=value;
	}
	
	public long GetId()
	{
		return mId;
	}
	
	public void SetId(long value)
	{
		mId=value;
	}
	
	public void SetSelected(boolean value)
	{
		mSelected=value;
	}
	
	public boolean IsSelected()
	{
		return mSelected;
	}
	
	public void SetShow(boolean value)
	{
		mShow=value;
	}
	
	public boolean IsShow()
	{
		return mShow;
	}
	
	public PorterDuff.Mode GetPaintMode()
	{
		return mPaintMode;
	}
	
	public void SetPaintMode(PorterDuff.Mode value)
	{
		mPaintMode=value;
	}
	
	public Bitmap GetBitmap_do_not_use_for_memory_issue()
	{
		try
		{
			mBitmap=BitmapFactory.decodeFile(mPath);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mBitmap;
	}
	
	public void SetBitmap(Bitmap bitmap)
	{
		mBitmap=bitmap;
	}
	
	/**
	 * Scales the fresh decode so that its longer side equals the preview size and the aspect ratio
	 * is kept. With a size of 200, a 4000x3000 image gives a ratio of 0.05 and comes out 200x150,
	 * 3000x4000 comes out 150x200, and a square stays 200x200. The result is only returned, never
	 * stored; it is null when decoding fails.
	 */
	public Bitmap GetThumbForPreview()
	{
		Bitmap bmp=null;
		try
		{
			mBitmap=BitmapFactory.decodeFile(mPath);
			if (mBitmap!=null)
			{
				int width=mBitmap.getWidth();
				int height=mBitmap.getHeight();
				int newWidth=AppUtil.GetImagePreviewHeight();
				int newHeight=newWidth;
				if (width>height)
				{	
					//landscape
					float ratio = (float) newWidth / width;
					newHeight = (int) (ratio * height);
				}
				else if (width<height)
				{	
					//portrait
					float ratio = (float) newWidth / height;
					newWidth = (int) (ratio * width);
				} 
				//else is square
				bmp = AppUtil.GetScaledBitmap(mBitmap,newWidth,newHeight);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * The thumbnail is built only when none is cached, so later calls still decode the file but
	 * return the first thumbnail.
	 */
	public Bitmap GetThumb_do_not_use_for_memory_issue()
	{
		try
		{
			mBitmap=BitmapFactory.decodeFile(mPath);
			if (mBitmap!=null)
			{
				if (mThumb==null)
				{
					AppUtil.LoadImageThumbSize();
					mThumb = AppUtil.GetScaledBitmap(mBitmap,AppUtil.LayerContainerWidth,AppUtil.LayerContainerHeight);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mThumb;
	}
	
	/**
	 * Unlike GetThumb, this rebuilds mThumb on every call, replacing any cached thumbnail with one
	 * scaled from the adjusted copy.
	 */
	public Bitmap GetThumbAdjusted()
	{
		try
		{
			mBitmap=BitmapFactory.decodeFile(mPath);
			if (mBitmapAdjusted == null)
			{
				if (mBitmap !=null)
				{
					mBitmapAdjusted = AppUtil.GetBitmapMutable(mBitmap);
				}
			}
			AppUtil.LoadImageThumbSize();
			mThumb = AppUtil.GetScaledBitmap(mBitmapAdjusted,AppUtil.LayerContainerWidth,AppUtil.LayerContainerHeight);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mThumb;
	}
	
	public void SetThumb(Bitmap value)
	{
		mThumb=value;
	}

	/**
	 * The mutable copy is created only on the first successful decode; after that it is returned
	 * unchanged, even if the file has changed since.
	 */
	public Bitmap GetBitmapAdjusted()
	{
		try
		{
			mBitmap=BitmapFactory.decodeFile(mPath);
			if (mBitmapAdjusted == null)
			{
				if (mBitmap != null)
				{
					mBitmapAdjusted = AppUtil.GetBitmapMutable(mBitmap);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mBitmapAdjusted;
	}
	
	/**
	 * SaveImage writes through GetBitmapAdjusted, which returns the value just assigned because it
	 * is not null. mBitmap is then decoded again so it matches the saved file. False when the file
	 * could not be written; mBitmap then stays as it was.
	 */
	public boolean SetBitmapAdjusted(Bitmap value, boolean saveToFile)
	{
		mBitmapAdjusted=value;
		if (saveToFile) 
		{
			if (!SaveImage()) return false;
			mBitmap=BitmapFactory.decodeFile(mPath);
		}
		return true;
	}
	
	public boolean SaveImage()
	{
		try
		{
			return AppUtil.SaveBitmapToFile(GetBitmapAdjusted(), mPath, Bitmap.CompressFormat.JPEG, 100);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Recycles each cached bitmap not already recycled and nulls its field, so the next
	 * GetBitmapAdjusted builds a new copy from the file.
	 */
	public void ClearImages()
	{
		try 
		{	
			if (mBitmap!=null)
			{
				if (!mBitmap.isRecycled())
				{
					mBitmap.recycle();
				}
				mBitmap=null;
			}
			if (mBitmapAdjusted!=null)
			{
				if (!mBitmapAdjusted.isRecycled())
				{
					mBitmapAdjusted.recycle();
				}
				mBitmapAdjusted=null;
			}
			if (mThumb!=null)
			{
				if (!mThumb.isRecycled())
				{
					mThumb.recycle();
				}
				mThumb=null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		String txt="";
		try
		{
			// Produces "id:::path:::add" or "id:::path:::null".
			txt=String.valueOf(this.GetId()) + ":::";
			txt=txt+this.GetPath()+":::";
			if (mPaintMode==PorterDuff.Mode.ADD) txt=txt+"add";
			else txt=txt+"null";
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return txt;
	}
}
