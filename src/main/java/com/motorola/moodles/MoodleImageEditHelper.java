package com.motorola.moodles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The MoodleImageEditHelper composes the moodle images together into a BMP
 * that is written to the clogo partition.
 */
public class MoodleImageEditHelper {

    // Holds the context for the application.
    private Context mContext;

    // The path of the image that makes up the background of the written
    // image.
    private String mBackgroundFileName;

    // Whether or not the screen image is located in assets or on the file system.
    private boolean mIsSrcFromAssets;

    // This is used to pass to the metrics reporter in the event of a failure.
    private String mMoodleName;
    
    /**
     * Raw block device; the BMP is written starting at its first byte.
     */
    private static final String CLOGO_PARTITION = "/dev/block/platform/msm_sdcc.1/by-name/clogo";
    private static final String CLOGO_SIGNATURE = "/customize/clogo_signature.png";

    /**
     * Constructs a new MoodleImageEditHelper passing in the application
     * context.
     * 
     * @param context
     * 			the application context
     */
    public MoodleImageEditHelper(Context context) {
        mContext = context;
    }

    /**
     * Writes the sol.png file of the moodle to the clogo partition.
     * 
     * @param pathPrefix
     *            the path prefix of the moodle images
     * @param name
     *            the name of the moodle
     * @param isFromAssets
     *            whether the moodle images are located in the assets
     *            directory
     */
    protected void writeSOL(String pathPrefix, String name, boolean isFromAssets) {
        // The prefix is joined to the name without a separator, so any needed separator must
        // already end the prefix.
        mBackgroundFileName = pathPrefix + name;
        mMoodleName = name;
        mIsSrcFromAssets = isFromAssets;
        // Each write reports its own outcome; one done earlier in this process does not count.
        MoodleUtils.setClogoWriteDone(false);

        // Since the individual images are now stored in a directory, we
        // need to modify the file name so it can be found.
        mBackgroundFileName += "/sol.png";
        
        // The presence of the signature file alone picks the engraved path.
        if (MoodleUtils.isFileExists(CLOGO_SIGNATURE)) {
        	writeUserEngravedSOL();
        } else {
        	writeMotorolaEngravedSOL();
        }
    }

    /**
     * Composes sol.png centered on a display-sized white canvas, overlays the signature recolored
     * against what lies beneath it, and writes the result as a 24-bit BMP to the clogo partition.
     * Falls back to the plain image whenever the write flag is not set.
     */
    private void writeUserEngravedSOL() {
    	if (MoodleUtils.isInfoLogging()) {
    		Log.i("MOODLE", "writeUserEngravedSOL()");
    	}

    	FileOutputStream output = null;

    	try {
    		// Retrieve the extents of the display.
    		DisplayMetrics displayMetrics = new DisplayMetrics();
    		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		display.getRealMetrics(displayMetrics);

    		// Always normalize so width is less than height.
    		int width = displayMetrics.widthPixels;
    		int height = displayMetrics.heightPixels;
    		// The bitmap is always portrait, whatever the current rotation; the signature must
    		// match these swapped dimensions.
    		if (width > height) {
    			int temp = width;
    			width = height;
    			height = temp;
    		}

    		// Create a bitmap that matches the size of the display.
    		Bitmap mutated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		int[] pixelValues = new int[mutated.getWidth() * mutated.getHeight()];

    		if (MoodleUtils.isDebugLogging()) {
    			Log.d("MOODLE", "WIDTH=" + width + ", HEIGHT=" + height);
    		}

    		// Open the background image and decode it.
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		InputStream backgroundStream;
    		if (mIsSrcFromAssets) {
    			backgroundStream = mContext.getAssets().open(mBackgroundFileName);
    		} else {
    			backgroundStream = new FileInputStream(mBackgroundFileName);
    		}
    		Bitmap background = BitmapFactory.decodeStream(backgroundStream, null, opt);
    		backgroundStream.close();

    		if (background == null) {
    			// We cannot engrave: the background cannot be decoded.
    			if (MoodleUtils.isInfoLogging()) {
    				Log.i("MOODLE", "Cannot decode file: " + mBackgroundFileName);
    			}

    			return;
    		}

    		// Try to get the user engraved signature.
    		BitmapFactory.Options opt2 = new BitmapFactory.Options();
    		opt2.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		// Must be mutable, since setPixels later writes the recolored pixels back into this
    		// bitmap.
    		opt2.inMutable = true;
    		Bitmap signature = BitmapFactory.decodeFile(CLOGO_SIGNATURE, opt2);
    		// A missing signature is not a failure; engraving goes on with the background alone. A
    		// signature of the wrong size stops it, because the pixel loop below pairs signature
    		// and canvas pixels by the same index.
    		if (signature != null && (signature.getWidth() != width || signature.getHeight() != height)) {
    			// We cannot engrave: the signature does not match the screen size.
    			if (MoodleUtils.isInfoLogging()) {
    				Log.i("MOODLE", "Signature is null or does not match screen size, cannot engrave.");
    			}

    			return;
    		}

    		// Draw the background image into the center of the blank canvas.
    		Canvas canvas = new Canvas(mutated);
    		// White fill so areas outside a smaller background, and transparent background pixels,
    		// come out white.
    		canvas.drawRGB(255, 255, 255);
    		// Centered by integer division. A 600-wide background on a 720-wide canvas starts at
    		// x=60; a larger one gets a negative offset and is cropped on both sides.
    		canvas.drawBitmap(background, (mutated.getWidth() - background.getWidth()) / 2, (mutated.getHeight() - background.getHeight()) / 2, null);

    		// Draw the signature over the top of the background image, keeping only its alpha.
    		if (signature != null) {
    			// Read in the signature and extract its color.
    			int[] signatureColor = new int[mutated.getWidth() * mutated.getHeight()];
    			signature.getPixels(signatureColor, 0, signature.getWidth(), 0, 0, signature.getWidth(), signature.getHeight());

    			// Read in the modified image and compare its color.
    			mutated.getPixels(pixelValues, 0, mutated.getWidth(), 0, 0, mutated.getWidth(), mutated.getHeight());
    			for (int i = 0; i < (mutated.getWidth() * mutated.getHeight()); i++) {
    				// If the alpha value of the signature is zero, there is nothing to show.
    				if (((signatureColor[i] >> 24) & 0xFF) == 0) {
    					continue;
    				}

    				// A pixel counts as light when any of red, green or blue has its top bit set,
    				// i.e. is 128 or more: 0xFF800000 is light, 0xFF7F7F7F is dark. The signature
    				// then gets gray on light areas and white on dark ones, keeping its own alpha.
    				if ((pixelValues[i] & 0x808080) != 0) {
    					// The color of the image is light. Replace it with a gray.
    					signatureColor[i] = ((signatureColor[i] & 0xFF000000) | 0x555555);
    				} else {
    					// The color of the image is dark. Replace the color with a white.
    					signatureColor[i] = ((signatureColor[i] & 0xFF000000) | 0xFFFFFF);
    				}
    			}

    			// Overlay the signature with its modified color.
    			signature.setPixels(signatureColor, 0, signature.getWidth(), 0, 0, signature.getWidth(), signature.getHeight());
    			canvas.drawBitmap(signature, 0, 0, null);
    		}

    		// Create the BMP header for this file.
    		byte[] bmpHeader = {0x42, 0x4d, 00, 00, 00, 00, 00, 00, 00, 00, 0x36, 0x00, 00, 00, 0x28, 0x00, 00, 00, 00, 00,
    				00, 00, 00, 00, 00, 00, 0x01, 00, 0x18, 00, 00, 00, 00, 00, 00, 0x30, 0x2a, 00, (byte) 0x99, 0x30,
    				00, 00, (byte) 0x99, 0x30, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};

    		// Patch the header with width, height, and size information.
    		int realCount = (mutated.getWidth() * mutated.getHeight() * 3) + bmpHeader.length;
    		int realWidth = mutated.getWidth();
    		int realHeight = mutated.getHeight();
    		for (int i = 2; i <= 5; i++) {
    			bmpHeader[i] = (byte) (realCount >> (8 * (i-2)) & 0xFF);
    		}
    		for (int i = 18; i <= 21; i++) {
    			bmpHeader[i] = (byte) (realWidth >> (8 * (i-18)) & 0xFF);
    		}
    		for (int i = 22; i <= 25; i++) {
    			bmpHeader[i] = (byte) (realHeight >> (8 * (i-22)) & 0xFF);
    		}

    		// Convert the pixels to BGR rows, stored bottom-up as BMP expects,
    		// and write them after the header to the clogo partition.
    		int pixelIndex = 0;
    		byte[] saveImage = new byte[3 * mutated.getWidth() * mutated.getHeight()];
    		int index = 0;
    		// Read again after drawing, so the output includes the signature, not the pixels
    		// captured before it.
    		mutated.getPixels(pixelValues, 0, mutated.getWidth(), 0, 0, mutated.getWidth(), mutated.getHeight());
    		for (int y = 0; y < mutated.getHeight(); y++) {
    			// BMP stores rows bottom-up, so output row 0 reads the last bitmap row; for height
    			// 1280, y=0 starts at index width*1279.
    			pixelIndex = mutated.getWidth() * (mutated.getHeight() - 1 - y);

    			for (int x = 0; x < mutated.getWidth(); x++) {

    				int color = pixelValues[pixelIndex++];
    				// Bytes go out blue, green, red, with alpha dropped. No row padding is added,
    				// so each row is exactly width*3 bytes.
    				saveImage[index++] = (byte) (color & 0xFF);
    				saveImage[index++] = (byte) (color >> 8 & 0xFF);
    				saveImage[index++] = (byte) (color >> 16 & 0xFF);
    			}
    		}

    		output = new FileOutputStream(CLOGO_PARTITION);
    		output.write(bmpHeader);
    		output.write(saveImage);

    		// Set only after both writes return; the fallback in the finally block depends on it.
    		MoodleUtils.setClogoWriteDone(true);
    	} catch (IllegalArgumentException e) {
    		if (MoodleUtils.isDebugLogging()) {
    			Log.d("MOODLE", "Failed to engrave ");
    		}
    		e.printStackTrace();
    	} catch (ArrayIndexOutOfBoundsException e) {
    		if (MoodleUtils.isDebugLogging()) {
    			Log.d("MOODLE", "Failed to engrave ");
    		}
    		e.printStackTrace();
    	} catch (FileNotFoundException e) {
    		if (MoodleUtils.isDebugLogging()) {
    			Log.d("MOODLE", "Failed to engrave ");
    		}
    		e.printStackTrace();
    	} catch (IOException e) {
    		if (MoodleUtils.isDebugLogging()) {
    			Log.d("MOODLE", "Failed to engrave ");
    		}
    		e.printStackTrace();
    	} catch (Exception e) {
    		if (MoodleUtils.isDebugLogging()) {
    			Log.d("MOODLE", "Failed to engrave ");
    		}
    		e.printStackTrace();
    	} finally {
    		// If the user engraved image was not written, default to
    		// using the generic Motorola moodle.
    		if (!MoodleUtils.getClogoWriteDone()) {
    			writeMotorolaEngravedSOL();

    			// Notify that we were unable to write the custom moodle image, using Motorola as last resort.
    			MoodleMetrics.sendMoodleError(mMoodleName, 3);
    		}

    		if (output != null) {
    			try {
    				output.close();
    			} catch (IOException e) {
    				if (MoodleUtils.isDebugLogging()) {
    					Log.d("MOODLE", "IOException while closing output stream.");
    				}
    				e.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Writes sol.png as decoded, converted to a 24-bit BMP, to the clogo partition. On failure the
     * flag stays unset and the exception is only printed.
     */
    private void writeMotorolaEngravedSOL() {
    	if (MoodleUtils.isInfoLogging()) {
    		Log.i("MOODLE", "writeMotorolaEngravedSOL()");
    	}

    	InputStream input = null;
    	FileOutputStream output = null;

		try {
			if (mIsSrcFromAssets) {
				input = new BufferedInputStream(mContext.getAssets().open(mBackgroundFileName));
			} else {
				input = new FileInputStream(mBackgroundFileName);
			}

			// This path writes the image at its decoded size, with no display sizing, white fill
			// or centering.
			Bitmap sol = BitmapFactory.decodeStream(input);
			if (sol == null) {
				if (MoodleUtils.isDebugLogging()) {
					Log.d("MOODLE", "Cannot decode sol.");
				}

				return;
			}

			// Create the byte array structure.
			byte[] saveImage = new byte[3 * sol.getWidth() * sol.getHeight()];
			int[] pixelValues = new int[sol.getWidth() * sol.getHeight()];

			// Create the BMP header for this file.
			byte[] bmpHeader = {0x42, 0x4d, 00, 00, 00, 00, 00, 00, 00, 00, 0x36, 0x00, 00, 00, 0x28, 0x00, 00, 00, 00, 00,
					00, 00, 00, 00, 00, 00, 0x01, 00, 0x18, 00, 00, 00, 00, 00, 00, 0x30, 0x2a, 00, (byte) 0x99, 0x30,
					00, 00, (byte) 0x99, 0x30, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};

			// Patch the header with width, height, and size information.
			int realCount = (sol.getWidth() * sol.getHeight() * 3) + bmpHeader.length;
			int realWidth = sol.getWidth();
			int realHeight = sol.getHeight();
			for (int i = 2; i <= 5; i++) {
				bmpHeader[i] = (byte) (realCount >> (8 * (i-2)) & 0xFF);
			}
			for (int i = 18; i <= 21; i++) {
				bmpHeader[i] = (byte) (realWidth >> (8 * (i-18)) & 0xFF);
			}
			for (int i = 22; i <= 25; i++) {
				bmpHeader[i] = (byte) (realHeight >> (8 * (i-22)) & 0xFF);
			}

			// Convert the pixels to BGR rows, stored bottom-up as BMP expects,
			// and write them after the header to the clogo partition.
			int pixelIndex = 0;
			int index = 0;
			sol.getPixels(pixelValues, 0, sol.getWidth(), 0, 0, sol.getWidth(), sol.getHeight());
			for (int y = 0; y < sol.getHeight(); y++) {
				pixelIndex = sol.getWidth() * (sol.getHeight() - 1 - y);

				for (int x = 0; x < sol.getWidth(); x++) {
					int color = pixelValues[pixelIndex++];
					saveImage[index++] = (byte) (color & 0xFF);
					saveImage[index++] = (byte) (color >> 8 & 0xFF);
					saveImage[index++] = (byte) (color >> 16 & 0xFF);
				}
			}

			output = new FileOutputStream(CLOGO_PARTITION);
			output.write(bmpHeader);
			output.write(saveImage);

			MoodleUtils.setClogoWriteDone(true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					if (MoodleUtils.isDebugLogging()) {
						Log.d("MOODLE", "IOException while closing input stream.");
					}
					e.printStackTrace();
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					if (MoodleUtils.isDebugLogging()) {
						Log.d("MOODLE", "IOException while closing output stream.");
					}
					e.printStackTrace();
				}
			}
		}
    }
}
