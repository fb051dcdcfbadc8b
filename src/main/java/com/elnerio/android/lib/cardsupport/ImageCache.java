/*
 * Keeps one bitmap per cache key in the app's private "images" directory, with a second file
 * holding the timestamp it was saved with. loadImage compares that timestamp with the caller's
 * date and either decodes the stored file or downloads through the server client. Each download
 * goes through saveImage, which writes the timestamp file first and then the PNG.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCache {

	public static Bitmap loadImage(Context context, final String cacheKey, final long cachedDate, 
			final String remoteAddress){
		Long dateFromFile = readTimeStamp(context, cacheKey);
		Bitmap result;
		// A missing or unreadable timestamp comes back as null and forces a download. For example,
		// a stored 100 against cachedDate 150 downloads, while cachedDate 100 or less reuses the
		// disk copy.
		if(dateFromFile==null||dateFromFile < cachedDate){
			result = ServerClient.getInstance().loadImage(remoteAddress, R.drawable.zooz_icon);
			saveImage(context, result, cacheKey, cachedDate);
		} else {
			File directory = context.getDir("images", Context.MODE_PRIVATE );
			String fileName = directory.getPath() + "/" + cacheKey + "_image";
			result = BitmapFactory.decodeFile( fileName );
			// The timestamp file can exist while the image file is missing or cannot be decoded,
			// so a null decode also downloads.
			if(result == null){
				result = ServerClient.getInstance().loadImage(remoteAddress, R.drawable.zooz_icon);
				saveImage(context, result, cacheKey, cachedDate);
			}
		}
		return result;
	}

	/**
	 * Returns the saved timestamp, or null on any failure. A new, empty file is created first; it
	 * then fails in parseLong, and the catch turns that into null.
	 */
	private static Long readTimeStamp(Context context, String cacheKey){
		Long timeStamp = null;
		FileInputStream in = null;
		File directory = context.getDir("images", Context.MODE_PRIVATE );
		File file = new File(directory, cacheKey + "_timeStamp" );
		try {
			if( !file.exists() ){
				file.createNewFile();
			}
			in = new FileInputStream( file );
			byte[] bs = new byte[(int)file.length()];
			in.read(bs);
			timeStamp = Long.parseLong(new String(bs));
		} catch( Exception e ) {
			Log.w(CheckoutActivity.TAG, "Error to get image from local storage " + e.getMessage());
		} finally {
			try {
				if( in != null ){
					in.close();
				}
			} catch( IOException e ){
			}
		}
		return timeStamp;
	}

	/**
	 * A null bitmap writes nothing. Each file has its own try block, so a failed timestamp write
	 * does not stop the image write.
	 */
	private static void saveImage(Context context, Bitmap image, String cacheKey, long timeStamp){
		FileOutputStream out = null;
		if (image != null){
			File directory = context.getDir("images", Context.MODE_PRIVATE );
			File timeStampFile = new File(directory, cacheKey + "_timeStamp" );
			try {
				if( !timeStampFile.exists()){
					timeStampFile.createNewFile();
				}
				out = new FileOutputStream( timeStampFile );
				out.write(String.valueOf(timeStamp).getBytes());
			} catch( Exception e ){
				Log.w(CheckoutActivity.TAG, "Error to save timeStamp to local storage " + e.getMessage());
			} finally {
				try {
					if (out != null ){
						out.flush();
						out.close();
					}
				} catch( IOException e ){
				}
			}
			try {
				File file = new File(directory, cacheKey + "_image" );
				if( !file.exists() ){
					file.createNewFile();
				}
				out = new FileOutputStream( file );
				image.compress(Bitmap.CompressFormat.PNG, 100, out );
			} catch( Exception e ){
				Log.w(CheckoutActivity.TAG, "Error to save image to local storage " + e.getMessage());
			} finally {
				try {
					if (out != null ){
						out.flush();
						out.close();
					}
				} catch( IOException e ){
				}
			}
		}
	}

}
