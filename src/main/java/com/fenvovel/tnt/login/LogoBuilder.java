package com.fenvovel.tnt.login;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.util.Util;

/**
 * This is to draw the logo at a variety of resolutions
 */
public class LogoBuilder {
	/**
	 * Estimates the logo based on drawing dimensions
	 * @param res
	 * @return
	 */
	public static BitmapDrawable getLogo(Resources res) {
		// Hints a collection before decoding a screen-sized bitmap, so memory from earlier bitmaps
		// can be reclaimed first.
		System.gc();

		//get the bitmap
		Bitmap logo = null;
		if(logo == null) {
			// The resource is decoded subsampled toward the screen size rather than at full
			// resolution.
			logo = resizeImage(null,res,R.drawable.background);
		}
		else {
			Device_Android device = (Device_Android) DeviceAbstraction
			.getInstance();
			device.setBitmapDensity(logo, device.getBitmapDensity(logo));
			logo.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			logo = Bitmap.createScaledBitmap(logo, logo.getWidth(), logo.getHeight(), true);
		}
		
		BitmapDrawable image = new BitmapDrawable(logo);
		
		return image;
	}
	
	/**
	 * Estimates the logo based on drawing dimensions, but repeat in x, and mirror, ignoring the y axis
	 * @param res
	 * @return
	 */
	public static BitmapDrawable getRepeatLogo(Resources res) {
		System.gc();
		
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.background);
		Bitmap result = bm;		
		
		int h = bm.getHeight();
		// Only a bitmap shorter than the screen is stretched, and only vertically (x scale stays
		// 1). For example, a 400-pixel-high image on an 800-pixel screen gets a y scale of 2.0.
		if(h < Util.getScreenHeight()) {
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(1,((float)Util.getScreenHeight()/h));
			
			// recreate the new Bitmap
			Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, bm
					.getWidth(), bm.getHeight(), matrix, true);
			// The source is recycled only after the scaled copy exists. From here on, result holds
			// the only live bitmap.
			bm.recycle();
			result = newbm;
		}
		
		
		BitmapDrawable tileMe = new BitmapDrawable(result);
		// Tiles repeat across the width and mirror down the height.
		tileMe.setTileModeX(Shader.TileMode.REPEAT);
		tileMe.setTileModeY(Shader.TileMode.MIRROR);
		
		return tileMe; 
	}

	/**
	 * Resize the loaded image to the screen dimensions
	 * @param filePath image file, or null to load the resource
	 * @param res
	 * @param resID
	 * @return
	 */
	private static Bitmap resizeImage(String filePath, Resources res, int resID) {
		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();

		// The sample size comes from a header-only pass, so the full image is never decoded at
		// full size.
		options.inSampleSize = getSampleSize(filePath, res, resID,
				Util.getScreenWidth(), Util.getScreenHeight());
		
		Bitmap bm;
		if (filePath == null)
			bm = BitmapFactory.decodeResource(res, resID,
					options);
		else
			bm = BitmapFactory.decodeFile(filePath,options);
		
		return bm;
	}

	/**
	 * Returns the sample size to use for the given image, based on the
	 * bit image and expected display dimensions
	 * 
	 * @param filePath
	 *            The image file to process, or null to use the resource
	 * @param previewWidth
	 *            expected image width
	 * @param previewHeight
	 *            expected image height
	 * @return The smaller of the long-edge and short-edge ratios between
	 *         the image and the expected size
	 */
	private static int getSampleSize(String filePath, Resources res,
			int resID, int previewWidth, int previewHeight) {
		// With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
		// filled in.
		BitmapFactory.Options options = new BitmapFactory.Options();
		//set to only decode the header
		options.inJustDecodeBounds = true;

		//grab the header from the file or bundle
		if (filePath == null)
			BitmapFactory.decodeResource(res, resID, options);
		else
			BitmapFactory.decodeFile(filePath, options);

		//figure out which edge is more limiting by pixel count
		int imageLongEdge = Math.max(options.outWidth, options.outHeight);
		int imageShortEdge = Math.min(options.outWidth, options.outHeight);

		// Long edge is compared with long edge, so the ratio does not depend on screen
		// orientation.
		int previewLongEdge = Math.max(previewWidth, previewHeight);
		int previewShortEdge = Math.min(previewWidth, previewHeight);

		// Integer division truncates. A 1920x1080 image on an 800x480 screen gives min(2, 2) = 2.
		// An image smaller than the screen gives 0, which BitmapFactory treats as 1. The screen
		// width and height must be non-zero.
		return Math.min(imageLongEdge / previewLongEdge, imageShortEdge
				/ previewShortEdge);
	}

}
