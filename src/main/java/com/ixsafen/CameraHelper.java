package com.ixsafen;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

import java.io.File;

/**
 * Records video from the front or back camera while it previews on a TextureView.
 */
@SuppressWarnings( "deprecation" )
public class CameraHelper
{
	private static CameraHelper _instance;

	// the view the camera previews on while a capture runs
	public static TextureView previewTextureView;

	// size of the recorded frames, 0 until a recording starts
	public static int videoFrameWidth;
	public static int videoFrameHeight;

	public boolean _useFrontFacingCamera;

	private Camera _camera;
	private MediaRecorder _recorder;
	private String _outputPath;
	// path of the last recording that holds video, until stopRecording hands it out
	private String _recordedPath;


	public static synchronized CameraHelper instance()
	{
		if( _instance == null )
			_instance = new CameraHelper();

		return _instance;
	}


	public void startRecording( TextureView textureView, boolean useFrontFacingCamera )
	{
		Camera.Size size;
		try
		{
			_camera = Camera.open( cameraId( useFrontFacingCamera ) );
			size = _camera.getParameters().getPreviewSize();
			_camera.setPreviewTexture( textureView.getSurfaceTexture() );
			_camera.startPreview();
			_camera.unlock();

			_outputPath = new File( textureView.getContext().getCacheDir(), "capture-" + System.currentTimeMillis() + ".mp4" ).getAbsolutePath();
			_recorder = new MediaRecorder();
			_recorder.setCamera( _camera );
			_recorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
			_recorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
			_recorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );
			_recorder.setVideoSize( size.width, size.height );
			_recorder.setOutputFile( _outputPath );
			_recorder.prepare();
			_recorder.start();
		}
		catch( Exception e )
		{
			Log.e( EtceteraPlugin.TAG, "could not start recording: " + e.getMessage() );
			release();
			return;
		}

		Log.i( EtceteraPlugin.TAG, "recording " + size.width + "x" + size.height + " video to " + _outputPath );
		videoFrameWidth = size.width;
		videoFrameHeight = size.height;
		EtceteraPlugin.instance().cameraCaptureDidStart();
	}


	// the first camera facing the asked way, else camera 0
	private int cameraId( boolean useFrontFacingCamera )
	{
		int facing = useFrontFacingCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for( int i = 0; i < Camera.getNumberOfCameras(); i++ )
		{
			Camera.getCameraInfo( i, info );
			if( info.facing == facing )
				return i;
		}

		return 0;
	}


	/**
	 * Stops and releases the camera. Returns the recorded file's path, or null when nothing was
	 * recorded.
	 */
	public String stopRecording()
	{
		release();
		String path = _recordedPath;
		_recordedPath = null;

		return path;
	}


	public void onPause()
	{
		release();
	}


	private void release()
	{
		if( _recorder != null )
		{
			try
			{
				_recorder.stop();
				_recordedPath = _outputPath;
			}
			catch( RuntimeException e )
			{
				// stop fails when no frame was recorded; the empty file is dropped
				new File( _outputPath ).delete();
			}
			_recorder.release();
			_recorder = null;
		}

		if( _camera != null )
		{
			_camera.lock();
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}

}
