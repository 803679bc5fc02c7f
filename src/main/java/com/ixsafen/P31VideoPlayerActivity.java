package com.ixsafen;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the extra "path" full screen on the background "color". "scalingMode" lays the video
 * out: 0 none (its own size), 1 aspect fit, 2 aspect fill, 3 fill. "showControls" adds a media
 * controller, "closeOnTouch" closes on a touch. The player closes when playback completes.
 */
public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
	private static final int SCALING_MODE_NONE = 0;
	private static final int SCALING_MODE_ASPECT_FILL = 2;
	private static final int SCALING_MODE_FILL = 3;

	private FrameLayout _layout;
	private VideoView _videoView;
	private int _scalingMode;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		Bundle extras = getIntent().getExtras();
		_scalingMode = extras.getInt( "scalingMode" );

		_layout = new FrameLayout( this );
		_layout.setBackgroundColor( extras.getInt( "color" ) );

		_videoView = new VideoView( this )
		{
			@Override
			protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
			{
				// VideoView keeps the video's aspect inside its bounds; fill modes take the bounds as given
				if( _scalingMode == SCALING_MODE_FILL || _scalingMode == SCALING_MODE_ASPECT_FILL )
					setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ), MeasureSpec.getSize( heightMeasureSpec ) );
				else
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
		};

		int size = ( _scalingMode == SCALING_MODE_NONE ) ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT;
		_layout.addView( _videoView, new FrameLayout.LayoutParams( size, size, Gravity.CENTER ) );
		setContentView( _layout );

		if( extras.getBoolean( "showControls" ) )
		{
			MediaController controller = new MediaController( this );
			controller.setAnchorView( _videoView );
			_videoView.setMediaController( controller );
		}

		if( extras.getBoolean( "closeOnTouch" ) )
		{
			View.OnTouchListener closer = new View.OnTouchListener()
			{
				public boolean onTouch( View v, MotionEvent event )
				{
					finish();
					return true;
				}
			};
			_layout.setOnTouchListener( closer );
			_videoView.setOnTouchListener( closer );
		}

		_videoView.setOnPreparedListener( this );
		_videoView.setOnCompletionListener( this );
		_videoView.setVideoPath( extras.getString( "path" ) );
		_videoView.start();
	}


	@Override
	public void onPrepared( MediaPlayer mp )
	{
		if( _scalingMode != SCALING_MODE_ASPECT_FILL || mp.getVideoWidth() == 0 || mp.getVideoHeight() == 0 )
			return;

		// aspect fill: scale the video until it covers the screen, cropping what overflows
		float scale = Math.max( (float)_layout.getWidth() / mp.getVideoWidth(), (float)_layout.getHeight() / mp.getVideoHeight() );
		_videoView.setLayoutParams( new FrameLayout.LayoutParams( (int)( mp.getVideoWidth() * scale ), (int)( mp.getVideoHeight() * scale ), Gravity.CENTER ) );
	}


	@Override
	public void onCompletion( MediaPlayer mp )
	{
		finish();
	}

}
