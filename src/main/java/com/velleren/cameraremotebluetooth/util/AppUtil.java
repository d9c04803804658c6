/*
 * Static helpers for an Android camera-remote app. They build the app's folder tree under shared
 * storage, read display rotation, name and decode thumbnails, scale, rotate and save bitmaps,
 * format sizes, read battery and storage figures, and write media through MediaStore. Shared state
 * sits in AppShared (gRootDirectory, gRootFolder, gContext, gActivity, rotation fields) and in
 * this class's public static fields, so results of one call are visible to later calls anywhere in
 * the app. CheckAndCreateAppFolders must have set gRootFolder before the thumbnail helpers build
 * paths. Many methods catch every exception, print it and return a default such as false, null, 0
 * or "0.0".
 */
package com.velleren.cameraremotebluetooth.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremotebluetooth.classes.AppShared;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AppUtil {

	/**
	 * Log tag used by saveBitmap when writing to one MediaStore volume fails.
	 */
	private static final String TAG = "Util";

	/**
	 * Negative value marks the thumbnail container size as not yet computed; LoadImageThumbSize
	 * replaces both width and height once either is negative, so the first call always fills them.
	 */
	public static int LayerContainerWidth = -1;
	public static int LayerContainerHeight = 1;
	/**
	 * Preview height in dp, turned into pixels by GetImagePreviewHeight.
	 */
	public static int LayerContainerHeightPreview = 280;

	public final static int ImageThumbWidth = 120;
	public final static int ImageThumbHeight = 120;

	/**
	 * Returns "?" when the package manager cannot find this app's own package.
	 */
	public static String GetVersionName(Context context) {
		String versionName = "?"; 
		try {
			String pkgName = context.getPackageName();
			versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {  }
		return versionName;
	}

	/**
	 * Works on the string path in gRootFolder rather than the cached File. It returns true
	 * whenever no exception is thrown, whether or not mkdir actually created the root.
	 */
	public static boolean CheckAndCreateAppFolders_old() {
		boolean rel = false;
		try {
			PreferenceManager.getDefaultSharedPreferences(AppShared.gContext);

			File appFolder = new File(AppShared.gRootFolder);
			if (!appFolder.exists()) {
				appFolder.mkdir();
			}

			CheckAndCreateSubFolder_old(AppShared.gRootFolder, AppShared.gThumbFolderName);

			rel = true;
		} catch (Exception e) { e.printStackTrace(); }

		return rel;
	}
	/**
	 * Strips every '/' from subFolder and joins it to folder with exactly one separator. For
	 * example, "/a/b" and "/thumbs/" give "/a/b/thumbs/". Returns true if the folder already
	 * existed or mkdir succeeded; only one level is created.
	 */
	public static boolean CheckAndCreateSubFolder_old(String folder, String subFolder) {
		boolean rel = false;
		try {
			File appFolder;
			String destinationFolder;

			appFolder = new File(folder);
			if (!(appFolder.exists())) {
				appFolder.mkdir();
			}

			if (folder.endsWith("/")) {
				destinationFolder = folder + subFolder.replace("/","") + "/";
			} else {
				destinationFolder = folder + "/" + subFolder.replace("/","") + "/";
			}
			appFolder = new File(destinationFolder);
			rel = true;
			if (!(appFolder.exists())) {
				rel = appFolder.mkdir();
			}
		} catch (Exception e) { e.printStackTrace(); }

		return rel;
	}

	/**
	 * Resolves the root only once: on API 30 and above it goes under the public Documents
	 * directory, below that under the storage root. Later calls reuse the cached File. The result
	 * becomes true after any run without an exception, even if the thumbnail subfolder step
	 * reported false.
	 */
	public static boolean CheckAndCreateAppFolders() {
		boolean rel = false;
		try {
			if (AppShared.gRootDirectory == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					AppShared.gRootDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + AppShared.gRootFolderName);
				} else {
					AppShared.gRootDirectory = new File(Environment.getExternalStorageDirectory() + "/" + AppShared.gRootFolderName);
				}
			}
			if (!(AppShared.gRootDirectory.exists())) {
				AppShared.gRootDirectory.mkdir();
			}

			// gRootDirectory is already set here, so the lazy-init check inside
			// CheckAndCreateSubFolder does not call back into this method.
			rel = CheckAndCreateSubFolder(AppShared.gRootDirectory, AppShared.gThumbFolderName);

			// The trailing slash matters because GetThumbPath, ThumbExists and ClearThumbImages
			// append the thumbnail folder name directly to gRootFolder.
			AppShared.gRootFolder = AppShared.gRootDirectory.getAbsolutePath();
			if (!AppShared.gRootFolder.endsWith("/")) AppShared.gRootFolder += "/";

			rel = true;
		} catch (Exception e) { e.printStackTrace(); }

		return rel;
	}
	/**
	 * Makes sure the root exists first, then creates one level under appDirectory. Returns true
	 * when the folder already existed or mkdir succeeded.
	 */
	public static boolean CheckAndCreateSubFolder(File appDirectory, String subFolder) {
		boolean rel = false;

		try {
			if (AppShared.gRootDirectory == null) CheckAndCreateAppFolders();

			File appFolder = new File(appDirectory, subFolder);
			rel = true;
			if (!(appFolder.exists())) {
				rel = appFolder.mkdir();
			}

		} catch (Exception e) { e.printStackTrace(); }

		return rel;
	}
	/**
	 * Returns the File even when mkdir fails. The result is null only if an exception occurs
	 * before it is built, so callers cannot rely on it existing.
	 */
	public static File CreateAppSubFolder(File appDirectory, String subFolder) {
		File appFolder = null;
		try {
			if (AppShared.gRootDirectory == null) CheckAndCreateAppFolders();
			// A root that was still unset when the caller read it is the one just created
			if (appDirectory == null) appDirectory = AppShared.gRootDirectory;

			appFolder = new File(appDirectory, subFolder);
			if (!(appFolder.exists())) {
				appFolder.mkdir();
			}
		} catch (Exception e) {e.printStackTrace();}
		return appFolder;
	}

	/**
	 * Fills the shared rotation fields from the activity's configuration and default display.
	 * Defaults are reset first, so a failure part-way leaves 0 degrees.
	 */
	public static void LoadDeviceRotation(Activity pActivity) {
		try {
			AppShared.gDegrees = 0;
			AppShared.gRotation = 1;


			Configuration config = pActivity.getResources().getConfiguration();
			AppShared.DisplayOrientation = config.orientation;

			// Build.VERSION.SDK is the API level as a string, so it is parsed before being
			// compared with FROYO (API 8).
			int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
			if (SDK_INT < Build.VERSION_CODES.FROYO) {
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					AppShared.gRotation = 1;
					AppShared.gDegrees = 90;
					AppShared.gDeviceUpsideDown = false;

				} else {
					AppShared.gDegrees = 0;
					AppShared.gRotation = 0;
					AppShared.gDeviceUpsideDown = false;
				}
			} else {
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					AppShared.DisplayOrientation = config.orientation;
				} else {
					AppShared.DisplayOrientation = config.orientation;
				}

				// getRotation returns one of the four Surface.ROTATION constants, so the switch
				// covers every case. Only the 270 case sets gDeviceUpsideDown.
				AppShared.gRotation = pActivity.getWindowManager().getDefaultDisplay().getRotation();
				switch (AppShared.gRotation) {
					case Surface.ROTATION_0://Portrait small logo Top
						AppShared.gDegrees = 0;
						AppShared.gDeviceUpsideDown = false;
						break;
					case Surface.ROTATION_90://landscape small logo right
						AppShared.gDegrees = 90;
						AppShared.gDeviceUpsideDown = false;
						break;
					case Surface.ROTATION_180:
						AppShared.gDegrees = 180;
						AppShared.gDeviceUpsideDown = false;
						break;
					case Surface.ROTATION_270:
						AppShared.gDegrees = 270;
						AppShared.gDeviceUpsideDown = true;
						break;
				}
			}

		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}

	/**
	 * Only MEDIA_MOUNTED gives true; a read-only mount reports available but not writable and so
	 * returns false, as does any other state or an exception.
	 */
	public static boolean CheckSDCardIsAvailable() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		try {
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			}
		} catch (Exception ex) {

		}
		return (mExternalStorageWriteable && mExternalStorageAvailable);
	}

	/**
	 * The pattern follows SimpleDateFormat in the default locale and time zone. An invalid pattern
	 * throws IllegalArgumentException to the caller, because nothing here catches it.
	 */
	public static String MilliSecondsToDate(long pMillis, String pFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(pFormat);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(pMillis);

		return sdf.format(c.getTime());
	}

	/**
	 * Converts dp to pixels and rounds half up for positive values. For example, 25 dp at density
	 * 1.5 gives 37.5 + 0.5 = 38.
	 */
	public static int GetDisplayPixel(Context context, int pDps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pDps * scale + 0.5f);
	}

	/**
	 * Maps a source path to a flat file in the thumbnail folder: the name is lowercased and each
	 * '/' becomes '.'. So "/DCIM/A.jpg" becomes "<thumbs dir>.dcim.a.jpg". The directory part is
	 * lowercased too, and a name that already starts with it comes back unchanged, so a second
	 * call on the result is a no-op. On an exception the thumbnail directory path is returned.
	 */
	public static String GetThumbPath(String pFileName) {
		String rel = "";
		try {
			rel = AppShared.gRootFolder + AppShared.gThumbFolderName + "/";

			File f = new File(rel);
			if (!f.exists()) {
				f.mkdir();
			}

			rel = rel.toLowerCase();
            if (!pFileName.startsWith(rel)) {
                pFileName = rel + pFileName.toLowerCase().replace("/", ".");
            }

		} catch (Exception e) {
			e.printStackTrace();
			pFileName = rel;
		}
		return pFileName;
	}
	public static boolean ThumbExists(File pFile){
		return ThumbExists(pFile.getAbsolutePath());
	}
	/**
	 * Builds the same flattened, lowercased name as GetThumbPath, but the directory part keeps its
	 * original case here.
	 */
	public static boolean ThumbExists(String pFileName){
		boolean rel = false;
		try {
			String dir = AppShared.gRootFolder + AppShared.gThumbFolderName + "/";
			dir = dir + pFileName.toLowerCase().replace("/", ".");
			rel = new File(dir).exists();

		} catch (Exception e) {e.printStackTrace();}
		return rel;
	}
	/**
	 * Writes JPEG at the given quality (0–100). The stream is closed by try-with-resources, and a
	 * failure is only printed.
	 */
	public static void SaveThumbFile(Bitmap pImg, String pFilePathName, int pQuality){
		try (FileOutputStream out = new FileOutputStream(pFilePathName)) {
			pImg.compress(Bitmap.CompressFormat.JPEG, pQuality, out);

		} catch (Exception e) { e.printStackTrace(); }
	}
	public static boolean ThumbFileExists(String pThumbNameFile){
		boolean rel = false;
		try {
			rel = new File(pThumbNameFile).exists();

		} catch (Exception e) {e.printStackTrace();}
		return rel;
	}
	/**
	 * Deletes only direct children of the thumbnail folder. File.delete fails on a non-empty
	 * subdirectory, so nested content stays. listFiles returns null when the folder is missing,
	 * which the null check covers.
	 */
	public static void ClearThumbImages(){
		try {
			String dir = AppShared.gRootFolder + AppShared.gThumbFolderName + "/";

			File fold = new File(dir);
			File[] children = fold.listFiles();
			if (children != null && children.length > 0) {
				for (File file : children) {
					file.delete();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Reads the size first with inJustDecodeBounds, then keeps halving while both halves still
	 * reach the limits, so the sample size is a power of two. For example, 4000x3000 with a
	 * 120x120 limit stops at 250x187 with sampleSize 16, because 187/2 = 93 is below 120. An
	 * undecodable file reports -1 sizes, so the loop is skipped and the final decode returns null.
	 */
	public static Bitmap GetThumbnailSize(String pSrcPathFileName, int pMaxWidth, int pMaxHeight) {
		Bitmap rel = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pSrcPathFileName, options);
			int width = options.outWidth;
			int height = options.outHeight;
			int sampleSize = 1;

			while (width / 2 >= pMaxWidth && height / 2 >= pMaxHeight) {
				width /= 2;
				height /= 2;
				sampleSize *= 2;
			}
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = sampleSize;
			rel = BitmapFactory.decodeFile(pSrcPathFileName, options2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rel;
	}
	public static Bitmap GetApkIcon(Context pContext, String pSrcFileName) {
		Bitmap rel = null;
		try {			
	        PackageManager m = pContext.getPackageManager();	        
	        // Reads package info straight from an archive file on disk, not from an installed
	        // package.
	        PackageInfo p = m.getPackageArchiveInfo(pSrcFileName, PackageManager.GET_ACTIVITIES);	        
	        if (p != null) 
	        {	           
	        	ApplicationInfo ai = p.applicationInfo;
	           if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) 
	           {	              
	        	   // Pointing both source fields at the archive lets loadIcon find the icon in the
	        	   // file itself.
	        	   ai.sourceDir = pSrcFileName;
	        	   ai.publicSourceDir = pSrcFileName;
	           }
	           // Any icon that is not a BitmapDrawable throws ClassCastException here, which is
	           // caught and gives null.
	           rel = ((BitmapDrawable)ai.loadIcon(m)).getBitmap();				 	           
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rel;
	}
    /**
     * Returns null when the extension is unknown to MimeTypeMap. The dng check is case-sensitive,
     * so an upper-case extension is looked up unchanged.
     */
    public static String GetFileMimeType2(String pUrl) {
        String rel = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(pUrl);

        if (extension != null) {
            if (extension.equals("dng")){
                // dng files are looked up as png
                extension = "png";
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            rel = mime.getMimeTypeFromExtension(extension);
        }
        return rel;
    }

	/**
	 * Up to 512 bytes it prints plain bytes. Up to 512 KB it uses KB, then MB below 1024 MB, then
	 * GB. For example, 600 B gives "0.59 KB" and 1,000,000 B gives 976.56 KB, so "0.95 MB".
	 * String.format uses the default locale, so the decimal separator may be a comma.
	 */
	public static String GetFileSizeString(long pSizeInBytes) {

		double FileKb = (double) pSizeInBytes / 1024;
		String rel = "0.0";
		try {
			if (pSizeInBytes > 512) {
				if (FileKb > 512) {
					double FileMb = FileKb / 1024;
					if (FileMb >= 1024) {
						rel = String.format("%1$.2f GB", (FileMb / 1024));
					} else {
						rel = String.format("%1$.2f MB", FileMb);
					}
				} else {
					rel = String.format("%1$.2f KB", FileKb);
				}
			} else {
				rel = String.valueOf(pSizeInBytes) + " B";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rel;
	}
	public static void LoadImageThumbSize(){
		try {
			if (LayerContainerHeight < 0 || LayerContainerWidth < 0) {
				// Both sides use the same 120 dp, so the thumbnail container is square in pixels.
				LayerContainerWidth = GetDisplayPixel(AppShared.gContext, 120);
				LayerContainerHeight = GetDisplayPixel(AppShared.gContext, 120);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Falls back to the raw dp value when conversion fails, for example when gContext is null.
	 */
	public static int GetImagePreviewHeight(){
		int rel = 0;
		try {
			rel = GetDisplayPixel(AppShared.gContext, LayerContainerHeightPreview);
		}catch (Exception ex){
			ex.printStackTrace();
			rel = LayerContainerHeightPreview;
		}
		return rel;
	}
	/**
	 * Filtering is off, so scaling picks nearest pixels. Unlike GetScaledBitmap, the result is not
	 * stored in a shared field.
	 */
	public static Bitmap GetScaledBitmap2(Bitmap pSource, int pNewWidth, int pNewHeight){
		Bitmap rel = null;
		try {
			rel = Bitmap.createScaledBitmap(pSource, pNewWidth, pNewHeight, false);			
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return rel;
	}
	/**
	 * Returns true once compress has run, without checking compress's own boolean result. A null
	 * pQuality fails on unboxing, which is caught and returns false.
	 */
	public static boolean SaveBitmapToFile(Bitmap pSourceBitmap, String pSavePathAndFileName,
								Bitmap.CompressFormat pImageFormat, Integer pQuality) {
		boolean rel = false;
		try (FileOutputStream out = new FileOutputStream(pSavePathAndFileName)) {
			pSourceBitmap.compress(pImageFormat, pQuality, out);
			rel = true;

		} catch (Exception e) { e.printStackTrace(); }
		return rel;
	}
	public static Bitmap BitmapForProcessing;
	/**
	 * Draws the whole source onto a new ARGB_8888 bitmap of the same size. This gives an editable
	 * copy whatever the source's config or mutability; a null source source is caught and returns
	 * null.
	 */
	public static Bitmap GetBitmapMutable(Bitmap pSource){
		Bitmap rel = null;
		try {
			rel = Bitmap.createBitmap(pSource.getWidth(), pSource.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas disCanvas = new Canvas(rel);
			Rect rectangle = new Rect();
			rectangle.left = 0;
			rectangle.top = 0;
			rectangle.right = rel.getWidth();
			rectangle.bottom = rel.getHeight();
			disCanvas.drawBitmap(pSource, null, rectangle, null);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return rel;
	}
	
	public static Bitmap BitmapTemporary;
	public static Bitmap BitmapForThumb;
	
	/**
	 * Holds the last result of GetScaledBitmap, shared across callers. A later call replaces it.
	 */
	public static Bitmap ScaledBitmap;
	/**
	 * On failure this returns whatever ScaledBitmap held from the previous call, not null.
	 */
	public static Bitmap GetScaledBitmap(Bitmap pSource, int pNewWidth, int pNewHeight){
		try {
			ScaledBitmap = Bitmap.createScaledBitmap(pSource, pNewWidth, pNewHeight, false);			
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return ScaledBitmap;
	}
	
	public static Bitmap RotatedBitmap;
	/**
	 * Rotates about the origin; createBitmap computes the rotated bounds, so 90 or 270 degrees
	 * swaps width and height, with filtering on. Like GetScaledBitmap, a failed call returns the
	 * previous RotatedBitmap.
	 */
	public static Bitmap GetRotatedBitmap(Bitmap pSource, int pRotation_Degrees){
		try {
			int w = pSource.getWidth();
		    int h = pSource.getHeight();
		    
		    Matrix mtx = new Matrix();
		    mtx.setRotate(pRotation_Degrees);
		    
		    // Rotating Bitmap
		    RotatedBitmap = Bitmap.createBitmap(pSource, 0, 0, w, h, mtx, true);
		 		    			
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return RotatedBitmap;
	}

	/**
	 * Accepts an optional sign, digits and an optional fraction with at least one digit. So
	 * "-3.25" passes while "1." and ".5" fail. A null argument throws NullPointerException.
	 */
	public static boolean IsNumeric(String pTxt) {
		return pTxt.matches("[-+]?\\d+(\\.\\d+)?");
	}

	public static float GetBatteryLevel() {
		float rel = 0;
		try {
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			ifilter.addAction(Intent.ACTION_BATTERY_LOW);
			ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
			ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
			ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// With a null receiver nothing is registered; the call only returns the last sticky
			// battery intent. If it is null, the exception is caught and 0 is returned.
			Intent batteryStatus = AppShared.gContext.registerReceiver(null, ifilter);

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Percentage of level over scale. For example, level 45 and scale 100 give 45.0.
			rel = (level / (float) scale) * 100;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rel;
	}
	/**
	 * Values below 1024 MB stay in MB; for example, 1536 gives "1.5 GB". Formatting uses the
	 * default locale.
	 */
	public static String GetMbToGb(long pMb) {
		String rel = "0.0";
		try {
			if (pMb < 1024) {
				rel = String.format("%1$.1f MB", (float) pMb);
			} else {
				rel = String.format("%1$.1f GB", ((float) pMb / 1024));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rel;
	}
	/**
	 * Reports sizes in whole MB for the primary external storage, laid out as the array comment
	 * shows. Index 3 is always 0 here.
	 */
	public static long[] GetExternalStorageStatus()
	{
		long rel[] = new long[4];//[Total, Available, Free_Percent, isSDCard]

		try
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			java.io.File path = Environment.getExternalStorageDirectory();
            stat.restat(path.getAbsolutePath());
			// The long cast makes the multiplication happen in long, so large volumes do not
			// overflow int before the division down to MB.
			long mbAvailable = (stat.getBlockSize()* (long)stat.getAvailableBlocks()) / (1024 * 1024);
	        
	        long mbTotal = (stat.getBlockSize()* (long) stat.getBlockCount()) / (1024 * 1024);
	        
	        rel[0] = mbTotal;
			rel[1] = mbAvailable;	
			
			// Under 10 MB free reports 0 percent. Otherwise the percent is truncated; for example,
			// 5000 MB of 20000 MB gives 25.
			if (mbAvailable < 10) {
				rel[2] = 0L;
			} else {
				rel[2] = (mbAvailable * 100L) / mbTotal;
			}			
			//0 == Device Internal Memory
			rel[3] = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rel;
	}

	/**
	 * Below API 21 it returns all zeros, because the File-based getExternalStorageState and
	 * isExternalStorageRemovable calls need API 21. Otherwise it uses the first readable, mounted,
	 * removable entry under /storage and sets index 3 to 1. It falls back to
	 * GetExternalStorageStatus when none is found or /storage is missing.
	 */
	public static long[] GetExternalStorageStatusSDCard(){
		long rel[] = new long[]{0L,0L,0L,0L};

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
			return rel;
		}

		try {
			//Get status on Device internal memory or External SDCard
			File filesDir = null;
			File pathRoot = new File("/storage");
			if (pathRoot.exists()) {
				File[] children = pathRoot.listFiles();
				if (children != null && children.length > 0) {
					for (File file : children) {
						try {
							if (file.exists() && file.canRead()) {
								String state = Environment.getExternalStorageState(file);
								if (state.equals(Environment.MEDIA_MOUNTED)) {
									if (Environment.isExternalStorageRemovable(file)) {
										filesDir = file;
										break;
									}
								}
							}
						}catch (Exception ex){
							ex.printStackTrace();
							// An error on one entry ends the whole scan. If no card was found by
							// then, the primary-storage figures are used.
							break;
						}
					}
				}

				if (filesDir != null) {
					String s = filesDir.getAbsolutePath();

					StatFs stat = new StatFs(s);
					stat.restat(s);

					long mbAvailable = (stat.getBlockSize() * (long) stat.getAvailableBlocks()) / (1024 * 1024);
					long mbTotal = (stat.getBlockSize() * (long) stat.getBlockCount()) / (1024 * 1024);

					rel[0] = mbTotal;
					rel[1] = mbAvailable;

					if (mbAvailable < 10) {
						rel[2] = 0L;
					} else {
						rel[2] = (mbAvailable * 100L) / mbTotal;
					}

					//1 == External SDCARD
					rel[3] = 1;
				} else {
					//0 == Device Internal Memory
					rel = GetExternalStorageStatus();
				}
			}else{
				rel = GetExternalStorageStatus();
			}

		}catch (Exception ex){ex.printStackTrace();}
		return rel;
	}

	/**
	 * On API 29 and above it inserts a Pictures entry through MediaStore and writes to its stream.
	 * Earlier versions write the file directly into the public Pictures directory. The JPEG is
	 * written at quality 100, and the name gets ".jpg" added.
	 */
	private void saveImage(Bitmap finalBitmap, String image_name) throws IOException {
		OutputStream fos;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = AppShared.gActivity.getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, image_name + ".jpg");
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
		} else {
			String imagesDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).toString();
			File image = new File(imagesDir, image_name + ".jpg");
			fos = new FileOutputStream(image);

		}

		finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		Objects.requireNonNull(fos).close();
	}
	/**
	 * Creates a MediaStore video entry, copies bytes from a file in the app-specific Movies
	 * directory into it, and on API 29 and above publishes it. The name uses the current time in
	 * milliseconds.
	 */
	public void saveVideo() {
		ContentResolver resolver = AppShared.gActivity.getContentResolver();

		String videoName = "video" + "_" + System.currentTimeMillis() + ".mp4";

		ContentValues values = new ContentValues();

		Uri tempUri = null;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Folder");
			values.put(MediaStore.MediaColumns.TITLE, videoName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
			// IS_PENDING 1 hides the entry from other apps while its content is still being
			// written.
			values.put(MediaStore.Images.Media.IS_PENDING, 1);

		   // A null URI from insert makes openFileDescriptor fail below, which is caught and
		   // printed.
		   tempUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		} else {
			String fullFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_MOVIES + "/YourFolder";
			File newFile = new File(fullFilePath, videoName);

			values.put(MediaStore.MediaColumns.TITLE, videoName);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());

			ContentResolver cr = AppShared.gActivity.getContentResolver();
			tempUri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

		}

		try {
			ParcelFileDescriptor pfd = AppShared.gActivity.getContentResolver().openFileDescriptor(tempUri, "w");
			FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());

			File myDir = new File(AppShared.gActivity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Folder");
			File myFile = new File(myDir, "Myvideo");

			FileInputStream in = new FileInputStream(myFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.close();
			in.close();
			pfd.close();
		} catch (Exception ex){
			ex.printStackTrace();
		}


		// Clearing IS_PENDING publishes the entry. This runs even when the copy above failed,
		// because that failure is only caught and printed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			values.clear();

			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			AppShared.gActivity.getContentResolver().update(tempUri, values, null, null);
		}


	}

    public static boolean CheckAndCreateUserFolders(String pRootFolder) {
        return true;
    }

    public static DocumentFile CreateNewUserFolder(DocumentFile pFolder, String pNewFolder) {
		return null;
    }

    private static Uri getOutputMediaFileUri(int mediaType) {
        return Uri.fromFile(getOutputMediaFile(mediaType));

    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Only builds the path and does not create the file. The timestamp has one-second resolution,
     * so two calls of the same type in one second return the same path. Returns null for an
     * unknown type or when the folder cannot be created.
     */
    public static File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(

                Environment.DIRECTORY_DCIM), "MyCameraApp");

        // Create the storage directory if it does not exist

        if (! mediaStorageDir.exists()){

            if (! mediaStorageDir.mkdirs()){

                Log.d("MyCameraApp", "failed to create directory");

                return null;

            }

        }



        // Create a media file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile;

        if (type == MEDIA_TYPE_IMAGE){

            mediaFile = new File(mediaStorageDir.getPath() + File.separator +

                    "IMG_"+ timeStamp + ".jpg");

        } else if(type == MEDIA_TYPE_VIDEO) {

            mediaFile = new File(mediaStorageDir.getPath() + File.separator +

                    "VID_"+ timeStamp + ".mp4");

        } else {

            return null;

        }



        return mediaFile;

    }

    /**
     * Builds one Images URI per volume, in the order they will be tried. Volumes reported by
     * MediaStore that are not already listed are each inserted at the front, so they come before
     * the primary volume and the generic external volume. Their relative order follows the set's
     * iteration order, reversed. The primary volume is already listed, so it is not added twice.
     */
    private List<Uri> getContentUris(Context context) {

        // 1. 尝试获取所有可能的外部存储卷名（如外部卡、SD 卡等）

        List<String> volumeNames = new ArrayList<>();

        // 始终添加主外部存储卷作为备选

        volumeNames.add(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        volumeNames.add(MediaStore.VOLUME_EXTERNAL);



        // 获取所有外部卷的名称

        Set<String> allVolumeNames = MediaStore.getExternalVolumeNames(context);



        // 尝试遍历所有卷，优先检查非主外部存储卷

        for (String volumeName : allVolumeNames) {

            if (!volumeNames.contains(volumeName)) {

                volumeNames.add(0, volumeName); // 添加到列表开头

            }

        }



        // 2. 映射卷名到 Uri 列表

        List<Uri> contentUris = new ArrayList<>();

        for (String volumeName : volumeNames) {

            // 使用 MediaStore.Images.Media.getContentUri() 来获取特定卷的 Uri

            contentUris.add(MediaStore.Images.Media.getContentUri(volumeName));

        }



        return contentUris;

    }

    /**

     * 保存 Bitmap 到 MediaStore。

     */

    public Uri saveBitmap(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mimeType, String displayName) {

        // Tries each volume from getContentUris in turn. The first one where insert, stream
        // opening and compress at quality 95 all succeed is returned; otherwise null. Only
        // IOException moves on to the next volume; any other exception from the resolver reaches
        // the caller.
        final ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);

        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);



        ContentResolver resolver = context.getContentResolver();



        for (Uri contentUri : getContentUris(context)) {

            Uri saveUri = null; // 必须在 try 块外部声明和初始化



            try {

                // 尝试使用当前卷的 Uri 插入新记录。

                saveUri = resolver.insert(contentUri, values);



                // 如果 saveUri 为 null，表示该卷不支持写入，抛出异常并尝试下一个卷

                if (saveUri == null) {

                    throw new IOException("Failed to create new MediaStore record.");

                }



                try (OutputStream os = resolver.openOutputStream(saveUri)) {



                    // 确保输出流已成功创建

                    if (os == null) {

                        // 如果 openOutputStream 返回 null，抛出异常，并执行清理操作（delete）

                        throw new IOException("Failed to open output stream.");

                    }



                    // 尝试压缩和写入

                    if (!bitmap.compress(format, 95, os)) {

                        // 压缩失败，抛出异常，进入 catch 块进行清理

                        throw new IOException("Failed to save bitmap.");

                    }



                    // 成功，返回 Uri，方法结束

                    return saveUri;

                } // 流在此处自动关闭



            } catch (IOException e) {

                // 处理写入或创建失败的情况

                Log.w(TAG, "Failed to save in volume: " + contentUri);



                // 只有当 saveUri 不为 null 时（即数据库记录已创建但内容写入失败），才执行删除操作。

                if (saveUri != null) {

                    // Removes the empty row left by a failed write, so a broken entry does not
                    // stay visible in the media library.
                    resolver.delete(saveUri, null, null);

                }



                // 继续循环，尝试下一个备选的 Uri

                continue;

            }

        }



        // 所有尝试都失败，返回 null

        return null;

    }


	//Files for new APi 30 (Level Android 11)
	public static File commonDocumentDirPath(String pFolder) {
		// Uses the same root choice as CheckAndCreateAppFolders for the given folder name and
		// creates any missing parents. Returns null only when mkdirs fails; an existing path is
		// returned as is.
		File FileDir = null;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			FileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + pFolder);
		}
		else {
			FileDir = new File(Environment.getExternalStorageDirectory() + "/" + pFolder);
		}

		// Make sure the path  directory exists.
		if(!FileDir.exists())
		{
			// Make it, if it doesn't exit
			boolean success = FileDir.mkdirs();
			if(!success)
			{
				FileDir = null;
			}
		}
		return FileDir;
	}
	/**
	 * Returns a not-yet-created path of the form <root>/yyyy-MM-dd/img-<millis>.jpg. It returns
	 * null when storage is not writable. If gRootDirectory is still null when read here,
	 * CreateAppSubFolder creates the root and uses it instead.
	 */
	public static File CreateImageFilePath(){
		File rel = null;
		try {
			if (!CheckSDCardIsAvailable()) return null;

			String dateFolderName = android.text.format.DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
			File dateFolder = CreateAppSubFolder(AppShared.gRootDirectory, dateFolderName);

			String fileName = "img-" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			rel = new File(dateFolder, fileName);

		}catch (Exception ex){
			ex.printStackTrace();
		}
		return rel;
	}

	public static boolean isUserFolderMode(){
		return false;
	}

}
