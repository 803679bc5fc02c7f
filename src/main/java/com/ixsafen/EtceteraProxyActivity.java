/*
 * Acts as a short-lived bridge between the plugin and a system camera, video capture or image
 * picker. onCreate picks the request from the "type" extra and starts it for a result.
 * onActivityResult reports the outcome to the EtceteraPlugin singleton, a path or null on cancel,
 * and then finishes. The launching intent's extras are read again on the result, so they carry all
 * the state between the two steps.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * Window-less activity that runs the camera, the video camera or the photo album for the plugin
 * (extra "type": "camera", "video" or "album"), hands the result to EtceteraPlugin and finishes.
 */
public class EtceteraProxyActivity extends Activity
{
	/**
	 * The only request started here, so onActivityResult does not check the request code.
	 */
	private static final int REQUEST_CODE = 1;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// after a restart the request is already running
		if( savedInstanceState != null )
			return;

		String type = getIntent().getStringExtra( "type" );
		Intent intent;
		// Any other type, null included, opens the album picker.
		if( "camera".equals( type ) )
		{
			intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			// The camera app writes to the path photoPath builds, so the same path can be rebuilt
			// from the extras when the result comes.
			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( photoPath() ) ) );
		}
		else if( "video".equals( type ) )
		{
			intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
			// The video goes to the caller's "path" extra, which is reported back unchanged on
			// success.
			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( getIntent().getStringExtra( "path" ) ) ) );
		}
		else
		{
			intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		}

		startActivityForResult( intent, REQUEST_CODE );
	}


	// "<filename>.jpg" in the cache folder
	private String photoPath()
	{
		return getCacheDir().getAbsolutePath() + "/" + getIntent().getStringExtra( "filename" ) + ".jpg";
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		String type = getIntent().getStringExtra( "type" );
		boolean ok = resultCode == RESULT_OK;

		if( "camera".equals( type ) )
		{
			String path = photoPath();
			plugin.cameraPhotoTaken( ok ? path : null );

			// The gallery copy is decoded from the saved file and made after the plugin has
			// already been told the path.
			if( ok && getIntent().getBooleanExtra( "insertIntoMediaStore", false ) )
				ImageUtils.insertImageIntoGallery( getContentResolver(), BitmapFactory.decodeFile( path ), getIntent().getStringExtra( "filename" ), null );
		}
		else if( "video".equals( type ) )
		{
			plugin.videoTaken( ok ? getIntent().getStringExtra( "path" ) : null );
		}
		else
		{
			// With no data from the picker, albumItemChosen gets null and reports nothing chosen.
			albumItemChosen( plugin, ok && data != null ? data.getData() : null );
		}

		finish();
	}


	private void albumItemChosen( EtceteraPlugin plugin, Uri uri )
	{
		if( uri == null )
		{
			plugin.photoAlbumItemChosen( null );
			return;
		}

		Log.i( EtceteraPlugin.TAG, "album item chosen: " + uri );
		// images that are not files yet are fetched into this file first
		File outPath = new File( getCacheDir(), "album-" + System.currentTimeMillis() + ".tmp" );
		String scheme = uri.getScheme();
		if( "http".equals( scheme ) || "https".equals( scheme ) )
		{
			plugin.photoAlbumChoseRemoteImage( uri.toString(), outPath );
			return;
		}

		// When no readable file backs the URI, the plugin gets the URI and the cache file to copy
		// it into.
		String path = filePath( uri );
		if( path != null )
			plugin.photoAlbumItemChosen( path );
		else
			plugin.photoAlbumChosePicassaImage( uri, outPath );
	}


	// the file behind a file or content URI, null when there is none
	private String filePath( Uri uri )
	{
		String path = null;
		if( "file".equals( uri.getScheme() ) )
		{
			path = uri.getPath();
		}
		else
		{
			Cursor cursor = null;
			try
			{
				// Providers without a DATA column may throw; that is caught below and leaves path
				// null.
				cursor = getContentResolver().query( uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
				if( cursor != null && cursor.moveToFirst() )
					path = cursor.getString( 0 );
			}
			catch( Exception e )
			{
				Log.i( EtceteraPlugin.TAG, "no file path for " + uri + ": " + e.getMessage() );
			}
			finally
			{
				if( cursor != null )
					cursor.close();
			}
		}

		// A path counts only if the file can be read, so an unreadable one falls back to the copy
		// route.
		return path != null && new File( path ).canRead() ? path : null;
	}

}
