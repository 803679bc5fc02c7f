/*
 * Saves a bitmap as a new JPEG entry in the shared image collection: insertImageIntoGallery first
 * creates the MediaStore row with its title, name, description and time, then streams the
 * compressed bitmap into it through the resolver.
 */
package com.ixsafen;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

public class ImageUtils
{
	/**
	 * Adds the bitmap to MediaStore's images as a JPEG. Returns the new image's URI as a string, or
	 * null when it could not be stored.
	 */
	public static String insertImageIntoGallery( ContentResolver cr, Bitmap source, String title, String description )
	{
		ContentValues values = new ContentValues();
		values.put( MediaStore.Images.Media.TITLE, title );
		values.put( MediaStore.Images.Media.DISPLAY_NAME, title );
		values.put( MediaStore.Images.Media.DESCRIPTION, description );
		values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
		// DATE_ADDED is counted in seconds, hence the division of the milliseconds by 1000.
		values.put( MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 );

		Uri url = null;
		try
		{
			url = cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			OutputStream out = cr.openOutputStream( url );
			try
			{
				// Quality 90 on the 0 to 100 scale.
				source.compress( Bitmap.CompressFormat.JPEG, 90, out );
			}
			finally
			{
				out.close();
			}
		}
		catch( Exception e )
		{
			Log.e( EtceteraPlugin.TAG, "failed to insert image into the gallery: " + e.getMessage() );
			// A failure after the row exists deletes it, so no empty image is left and null is
			// returned.
			if( url != null )
			{
				cr.delete( url, null, null );
				url = null;
			}
		}

		return url != null ? url.toString() : null;
	}

}
