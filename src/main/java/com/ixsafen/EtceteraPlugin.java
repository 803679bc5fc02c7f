/*
 * Connects a host that calls in from outside the Android UI with platform features: alerts and
 * prompts, local notifications scheduled through AlarmManager, email, SMS and share intents,
 * camera and album image capture with resizing and Exif handling, text to speech, a throttled
 * review prompt, an inline camera preview and an inline web view. Most public methods return at
 * once and post their UI work through runOnUiThread; outcomes come back later as named messages
 * through sendUnityMessage. Shared state links the calls: a static foreground flag kept by the
 * lifecycle hooks, _desiredFileName set by the prompt methods and read when a result arrives,
 * scheduled request codes in the "EtceteraNotifications" preferences, review counters in the "RTA"
 * preferences, and one _webViewLayout slot used by both the camera preview and the inline web
 * view, so only one of them can be on screen at a time.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the TTS and TextureView listener interfaces itself, so the engine built in tts()
 * reports its initialisation and finished utterances here, and the camera preview's surface events
 * also arrive on this same object.
 */
@SuppressLint( "DefaultLocale" )
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, TextureView.SurfaceTextureListener
{
	/**
	 * Static, so it is shared by every instance: onStart and onResume set it, onStop and onPause
	 * clear it, and receivedNotification only forwards data while it is true.
	 */
	private static boolean _isAppInForeground = false;
	/**
	 * Passed as the theme argument to AlertDialog.Builder on SDK 11 and above; setAlertDialogTheme
	 * replaces it for every dialog built after that.
	 */
	private int _alertTheme = 1;

	// rotate/flip photos taken with the camera based on their Exif orientation
	private boolean _applyExifOrientation;

	// text to speech stuff
	private TextToSpeech _tts;
	/**
	 * Counter for utterance ids: each speak or playSilence call takes the current value as a
	 * string and then increments it, so ids run "0", "1", "2" and come back unchanged in
	 * ttsUtteranceCompleted.
	 */
	private int _utteranceId = 0;

	/**
	 * Holds only the latest dialog from showProgressDialog, which is the one hideProgressDialog
	 * dismisses.
	 */
	private ProgressDialog _dialog;

	// most recent intent passed to onNewIntent, checked for notification data
	private Intent _lastIntent;

	/**
	 * Set to 0 by promptToTakePhoto and promptForPictureFromAlbum.
	 */
	private int _desiredWidth = 512;
	private int _desiredHeight = 512;
	/**
	 * Name of the result file in the cache directory: the prompt methods write it,
	 * photoAlbumItemChosen copies the chosen picture to it, and promptToTakeVideo builds the
	 * recording path from it.
	 */
	private String _desiredFileName = "image.jpg";

	// FOR ASK FOR REVIEW
	private String _askForReviewRemindMeLater = "Remind me later";
	private String _askForReviewDontAskAgain = "Don't ask again";
	private String _askForReviewRateIt = "Yes, rate it!";
	/**
	 * Keys in the private "RTA" preferences file that drive askForReview; resetAskForReview clears
	 * all four of them at once.
	 */
	private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
	private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
	private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
	/**
	 * Wall clock time in milliseconds of the last prompt shown by askForReview, used for
	 * throttling; 0 means never asked.
	 */
	private final String LAST_TIME_ASKED = "RTALastTimeAsked";

	// headless fragment attached to the current activity
	EtceteraFragment fragment;

	public boolean isAmazonAppStore = false;


	/**
	 * Creates the headless fragment and attaches it under TAG only when an activity is already
	 * available; any exception is swallowed, so construction always succeeds but the fragment may
	 * stay unattached.
	 */
	public EtceteraPlugin()
	{
		try
		{
			fragment = new EtceteraFragment();
			Activity activity = getActivity();
			if (activity != null)
			{
				activity.getFragmentManager().beginTransaction().add(fragment, EtceteraPlugin.TAG).commit();
			}
		}
		catch (Exception e)
		{
		}
	}

	// called from the host Activity's onStart
	public static void onStart()
	{	
		_isAppInForeground = true;
	}

	// called from the host Activity's onResume
	public static void onResume()
	{	
		_isAppInForeground = true;
	}

	// called from the host Activity's onStop
	public static void onStop()
	{	
		_isAppInForeground = false;
	}

	// called from the host Activity's onPause
	public static void onPause()
	{	
		_isAppInForeground = false;
		// Pauses the shared CameraHelper whenever the host pauses, whether or not a capture is
		// running.
		CameraHelper.instance().onPause();
	}

	// called from the host Activity's onNewIntent
	public static void onNewIntent(Intent intent)
	{
		Log.i(TAG, "got new intent: " + intent);
		// Stored on the shared instance so that a later checkForNotifications reads this intent's
		// extras instead of the activity's launch intent.
		instance()._lastIntent = intent;
	}

	/**
	 * Converts the platform result into one JSON message, e.g. code 7 with CAMERA denied gives
	 * {"requestCode":7,"permissions":["android.permission.CAMERA"],"grantResults":[false]}.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		JSONObject msg = new JSONObject();
		try
		{
			msg.put("requestCode", requestCode);
			JSONArray permissionsJson = new JSONArray();
			for (String value : permissions) {
				permissionsJson.put(value);
			}
			JSONArray grantResultsJson = new JSONArray();
			for (int value : grantResults) {
				// Each grant code becomes a boolean, true only for PERMISSION_GRANTED, in the same
				// order as the permissions array.
				grantResultsJson.put(value == PackageManager.PERMISSION_GRANTED);
			}
			msg.put("permissions", permissionsJson);
			msg.put("grantResults", grantResultsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sent even if building the JSON failed, in which case the message carries whatever fields
		// were added before the exception.
		instance().sendUnityMessage("onRequestPermissionsResult", msg.toString());
	}

	// lazily creates the TTS engine
	private TextToSpeech tts()
	{
		// Built on first use and reused after that; teardownTTS sets the field back to null so the
		// next call builds a new engine. Initialisation finishes asynchronously and is reported
		// through onInit.
		if( _tts == null )
		{
			_tts = new TextToSpeech( getActivity(), this );
			_tts.setOnUtteranceCompletedListener( this );
		}

		return _tts;
	}


	private HashMap<String, String> getTtsUtteranceIdHashMap()
	{
		HashMap<String,String> ttsParams = new HashMap<String,String>();
		// Uses the current counter value as the id and then advances it, so two calls in a row get
		// "4" and "5".
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString(_utteranceId));
		_utteranceId++;
		
		return ttsParams;
	}


	/**
	 * Compares the package of the top running task with this app's package; a null context or any
	 * failure, such as an empty task list, gives false.
	 */
	private boolean isAppInForeground( Context context )
	{
		if( context == null )
			return false;

		boolean isInForeground = false;
		try
		{
			ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
			// getRunningTasks(1) returns at most the top task, and get(0) throws on an empty list,
			// which the catch turns into false.
			ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks( 1 ).get( 0 );
			String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
			isInForeground = context.getPackageName().equals( foregroundTaskPackageName );
		}
		catch( Exception e )
		{}

		return isInForeground;
	}


	@SuppressLint( "NewApi" )
	private AlertDialog.Builder getAlertBuilder()
	{
		// The theme constructor needs SDK 11, so older versions get an unthemed builder and ignore
		// _alertTheme.
		return ( Build.VERSION.SDK_INT < 11 ) ? new AlertDialog.Builder( getActivity() ) : new AlertDialog.Builder( getActivity(), _alertTheme );
	}


	public int getScreenDensity()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Density is truncated to an int: 1.5 becomes 1 and 2.625 becomes 2.
		return (int)displayMetrics.density;
	}


	@SuppressLint( { "InlinedApi", "NewApi" } )
	private void setImmersiveModeFlags( boolean sticky )
	{
		// The three layout flags are always set so content keeps its full-screen layout whether or
		// not the bars are showing; sticky mode adds the flags that actually hide the bars.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		
		if( sticky )
		{
			Log.i( TAG, "enabling immersive mode" );
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		View decorView = getActivity().getWindow().getDecorView();
		decorView.setSystemUiVisibility( flags );
	}

	
	@TargetApi( 11 )
	public void setSystemUiVisibilityToLowProfile( final boolean val )
	{
		// View flags must be changed on the UI thread, so the work is posted there.
		runOnUiThread( new Runnable() { public void run()
		{
			try
			{
				// we check to see if the method exists. If no exception is thrown we do our stuff
				Method method = View.class.getMethod( "setSystemUiVisibility", int.class );
				// getMethod throws NoSuchMethodException instead of returning null when the method
				// is missing, so older systems end up in the catch below.
				if( method != null )
				{
					View decorView = getActivity().getWindow().getDecorView();
					if( val )
						decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
					else
						decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
				}
			}
			catch( Exception e )
			{
				Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
			}
		}});
	}

	
	/**
	 * All options travel to the player activity as Bundle extras; the activity reads them under
	 * these key names.
	 */
	public void playMovie( final String path, final int color, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				Bundle bundle = new Bundle();
				bundle.putString( "path", path );
				bundle.putBoolean( "showControls", showControls );
				bundle.putInt( "color", color );
				bundle.putInt( "scalingMode", scalingMode );
				bundle.putBoolean( "closeOnTouch", closeOnTouch );

				// The explicit target is built from the application context, but the activity
				// itself launches it.
				Intent intent = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				intent.putExtras( bundle );
				getActivity().startActivity( intent );
			}
		} );
	}


	/*
	 * ################################
	 * Notification stuff
	 * ################################
	 */
	public boolean receivedNotification( final String data )
	{
		// Returns true only when the data was passed on; when the host isn't loaded or the app is
		// in the background, the data is dropped and false is returned.
		if( isUnityLoaded() )
		{
			// check to see if the app is active in the foreground. If it is, send the notification to Unity
			if( _isAppInForeground )
			{
				Log.i( TAG, "app IS in the foreground. sending notification to Unity" );
				sendUnityMessage( "notificationReceived", data );
				return true;
			}
		}

		return false;
	}


	/**
	 * Every key is read with a getter that throws when the key is missing, so a payload missing
	 * any of the first fourteen keys returns -1 with nothing stored or scheduled.
	 */
	@TargetApi( 19 )
	public int scheduleNotification( String data )
	{
		try
		{
			JSONObject jsonData = new JSONObject( data );
			long secondsFromNow = jsonData.getLong( "secondsFromNow" );
			int requestCode = jsonData.getInt( "requestCode" );
			String title = jsonData.getString( "title" );
			String subtitle = jsonData.getString( "subtitle" );
			String tickerText = jsonData.getString( "tickerText" );
			String extraData = jsonData.getString( "extraData" );
			Boolean isGroupSummary = jsonData.getBoolean( "isGroupSummary" );
			String groupKey = jsonData.getString( "groupKey" );
			String smallIcon = jsonData.getString( "smallIcon" );
			String largeIcon = jsonData.getString( "largeIcon" );
			int color = jsonData.getInt( "color" );
			int cancelsNotificationId = jsonData.getInt( "cancelsNotificationId" );
			Boolean useExactTiming = jsonData.getBoolean( "useExactTiming" );
			String soundUri = jsonData.getString("soundUri");
			
			Activity activity = getActivity();
			Intent intent = new Intent( activity, AlarmManagerReceiver.class );
			intent.putExtra( "title", title );
			intent.putExtra( "subtitle", subtitle );
			intent.putExtra( "tickerText", tickerText );
			intent.putExtra( "extraData", extraData );
			intent.putExtra( "isGroupSummary", isGroupSummary );
			intent.putExtra( "requestCode", requestCode );
			intent.putExtra("soundUri", soundUri);

			// Kept so that cancelAllNotifications can find each alarm's PendingIntent.
			SharedPreferences scheduled = activity.getSharedPreferences( "EtceteraNotifications", Context.MODE_PRIVATE );
			// The set returned by getStringSet must not be modified, so it is copied before the
			// new code is added and then written back.
			Set<String> requestCodes = new HashSet<String>( scheduled.getStringSet( "requestCodes", new HashSet<String>() ) );
			requestCodes.add( String.valueOf( requestCode ) );
			scheduled.edit().putStringSet( "requestCodes", requestCodes ).commit();
			
			if( smallIcon!= null && smallIcon != "" && smallIcon.length() > 0 )
			{
				Log.i( TAG, "using smallIcon value: " + smallIcon );
				intent.putExtra( "smallIcon", smallIcon );
			}

			if( largeIcon != null && largeIcon != "" && largeIcon.length() > 0 )
			{
				Log.i( TAG, "using largeIcon value: " + largeIcon );
				intent.putExtra( "largeIcon", largeIcon );
			}

			// A color of 0 means none and leaves the extra off.
			if( color != 0 )
				intent.putExtra( "color", color );

			// Only positive ids are forwarded; 0 or a negative value means cancel nothing.
			if( cancelsNotificationId > 0 )
				intent.putExtra( "cancelsNotificationId", cancelsNotificationId );

			if( groupKey != null && groupKey != "" && groupKey.length() > 0 )
			{
				intent.putExtra( "groupKey", groupKey );
			}

			// identify the source Activity class for the receiver
			intent.putExtra( "contextClassName", getActivity().getClass().getName() );
			
			// These "vibrate" and "sound" reads come after the request code is saved, so if either
			// key is missing the code stays stored while no alarm is set and -1 is returned.
			Log.i( TAG, "requested vibrate: " + jsonData.getBoolean( "vibrate" ) );
			if( jsonData.getBoolean( "vibrate" ) )
				intent.putExtra( "vibrate", 1 );

			Log.i( TAG, "requested sound: " + jsonData.getBoolean( "sound" ) );
			if( jsonData.getBoolean( "sound" ) )
				intent.putExtra( "sound", 1 );

			// The request code identifies the PendingIntent; scheduling again with the same code
			// and FLAG_UPDATE_CURRENT replaces the stored extras, and AlarmManager.set replaces
			// the earlier alarm for it.
			PendingIntent alarmIntent = PendingIntent.getBroadcast( activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			AlarmManager alarmMgr = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );

			// SDK 19+ supports exact timings. Only used when explicitly requested due to the extra battery cost.
			if( useExactTiming && Build.VERSION.SDK_INT >= 19 )
			{
				Log.i( TAG, "using exact timing for notification. Note that this is not suggested by Google for use due to the extra battery power it requires." );
				// RTC uses wall clock time and doesn't wake the device, so secondsFromNow 90 fires
				// at now plus 90000 ms, or when the device next wakes. The multiply is done in
				// long.
				alarmMgr.setExact( AlarmManager.RTC, System.currentTimeMillis() + ( secondsFromNow * 1000 ), alarmIntent );
			}
			else
			{
				alarmMgr.set( AlarmManager.RTC, System.currentTimeMillis() + ( secondsFromNow * 1000 ), alarmIntent );
			}

			// The caller's request code is returned as the handle that cancelNotification takes.
			return requestCode;
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}

		return -1;
	}


	// cancels a pending notification
	public void cancelNotification( int requestCode )
	{
		try
		{
			// PendingIntent matching ignores extras, so a bare intent to the same receiver with
			// the same request code matches the one scheduleNotification built.
			Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
			PendingIntent alarmIntent = PendingIntent.getBroadcast( getActivity(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
			
			AlarmManager alarmMgr = (AlarmManager)getActivity().getSystemService( Context.ALARM_SERVICE );
			alarmMgr.cancel( alarmIntent );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification: " + e.getMessage() );
		}

		// A separate try block, so a failure to cancel the alarm still lets the posted
		// notification be removed.
		try
		{
			// also remove it from the notification bar if it is there
			NotificationManager nmgr = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			// Removes a posted notification whose id equals the request code.
			nmgr.cancel( requestCode );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification part deux: " + e.getMessage() );
		}
	}


	// cancels all pending notifications
	public void cancelAllNotifications()
	{
		try
		{
			// cancel any notifications the user has active in the Notification Center
			NotificationManager nmgr = (NotificationManager)getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			nmgr.cancelAll();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}

		try
		{
			// cancel any pending notifications
			AlarmManager alarmMgr = (AlarmManager)getActivity().getSystemService( Context.ALARM_SERVICE );
			Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
			SharedPreferences scheduled = getActivity().getSharedPreferences( "EtceteraNotifications", Context.MODE_PRIVATE );
			// Each stored code is parsed back to an int and matched the same way as in
			// cancelNotification.
			for( String requestCode : scheduled.getStringSet( "requestCodes", new HashSet<String>() ) )
				alarmMgr.cancel( PendingIntent.getBroadcast( getActivity(), Integer.parseInt( requestCode ), intent, PendingIntent.FLAG_UPDATE_CURRENT ) );
			// The list is cleared only after every alarm has been cancelled; an exception earlier
			// leaves it in place.
			scheduled.edit().remove( "requestCodes" ).commit();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}
	}


	/**
	 * Prefers the intent from the latest onNewIntent, so a notification tapped while the app was
	 * running is found; otherwise it uses the intent the activity was started with.
	 */
	public void checkForNotifications()
	{
		Bundle extras = null;
		if( _lastIntent != null )
			extras = _lastIntent.getExtras();
		else
			extras = getActivity().getIntent().getExtras();

		if( extras != null )
			receivedNotification( extras.getString( "notificationData" ) );
	}


	public void requestPermissions( String[] permissions, int requestCode )
	{
		ActivityCompat.requestPermissions( getActivity(), permissions, requestCode);
	}


	public boolean shouldShowRequestPermissionRationale( String permission )
	{
		return ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), permission );
	}


	public boolean checkSelfPermission( String permission )
	{
		// Only an exact PERMISSION_GRANTED counts as true.
		return ContextCompat.checkSelfPermission( getActivity(), permission ) == PackageManager.PERMISSION_GRANTED;
	}

	
	/*
	 * ############################################
	 * Alert stuff
	 * ############################################
	 */
	public void setAlertDialogTheme( int theme )
	{
		_alertTheme = theme;
	}


	public void showToast( final String message, final boolean isShortDuration )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// isShortDuration picks LENGTH_SHORT; false gives LENGTH_LONG.
			Toast.makeText( getActivity(), message, isShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
		}});
	}


	public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// The button's own label is the message payload, so the receiver tells buttons apart
			// by text; two buttons with the same label can't be told apart.
			getAlertBuilder().setTitle( title ).setMessage( message ).setCancelable( true ).setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					sendUnityMessage( "alertButtonClicked", positiveButton );
				}
			} ).setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					sendUnityMessage( "alertButtonClicked", negativeButton );
				}
			} ).setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				public void onCancel( DialogInterface dialog )
				{
					sendUnityMessage( "alertCancelled", "" );
				}
			} ).show();
		}});
	}
	

	public void showAlertPrompt( final String title, final String message, final String hint, final String defaultText, final String okButton, final String cancelButton )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			final EditText text = new EditText( getActivity() );
			text.setHint( hint );
			text.setText( defaultText );			
						
			// The EditText is final so the OK listener can read its current text when tapped; that
			// text is the payload of "promptFinishedWithText".
			AlertDialog.Builder builder = getAlertBuilder().setTitle( title ).setMessage( message ).setCancelable( true ).setView( text ).setPositiveButton( okButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					sendUnityMessage( "promptFinishedWithText", text.getText().toString() );
				}
			}).setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					sendUnityMessage( "promptCancelled", "" );
				}
			});
					
			// cancelButton must be non-null; an empty string leaves the dialog without a negative
			// button.
			if( cancelButton.length() > 0 )
			{
				builder.setNegativeButton( cancelButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						sendUnityMessage("promptCancelled", "" );
					}
				});
			}
						
			// This setCancelable(false) overrides the earlier setCancelable(true), so the back key
			// doesn't dismiss the prompt and a button must be used.
			builder.setCancelable( false ).show();
		}});
	}


	public void showAlertPromptWithTwoFields( final String title, final String message, final String hint1, final String defaultText1, final String hint2, final String defaultText2, final String okButton, final String cancelButton )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			final LinearLayout layout = new LinearLayout( getActivity() );
			layout.setOrientation( LinearLayout.VERTICAL );
			layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
			
			final EditText firstField = new EditText( getActivity() );
			final EditText secondField = new EditText( getActivity() );
			firstField.setHint( hint1 );
			firstField.setText( defaultText1 );
			secondField.setHint( hint2 );
			secondField.setText( defaultText2 );
			
			layout.addView( firstField );
			layout.addView( secondField );
						
			getAlertBuilder().setTitle( title ).setMessage( message ).setView( layout ).setPositiveButton( okButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					// Both fields are joined with "|||", e.g. "alice" and "secret" give
					// "alice|||secret"; text that itself contains "|||" makes the split ambiguous
					// for the receiver.
					String fulltext = firstField.getText().toString() + "|||" + secondField.getText().toString();
					sendUnityMessage( "promptFinishedWithText", fulltext );
				}
			}).setNegativeButton( cancelButton, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					sendUnityMessage( "twoFieldPromptCancelled", "" );
				}
			}).setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				public void onCancel( DialogInterface dialog )
				{
					sendUnityMessage("twoFieldPromptCancelled", "");
				}
			}).setCancelable( true ).show();			
		}});
	}


	public void showProgressDialog( final String title, final String message )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// Indeterminate spinner. A second call replaces the stored reference, so only the
			// newest dialog is tracked.
			_dialog = ProgressDialog.show( getActivity(), title, message, true );
		}});
	}


	public void hideProgressDialog()
	{
		runOnUiThread( new Runnable() { public void run()
		{
			if( _dialog != null )
			{
				_dialog.dismiss();
				_dialog = null;
			}
		}});
	}
	

	public void showWebView( final String url )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			Intent intent = new Intent( getActivity(), WebViewActivity.class );
			intent.putExtra( "url", url );
			getActivity().startActivity( intent );
		}});
	}


	public void showCustomWebView( final String url, final boolean disableTitleBar, final boolean disableBackButton )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// Same launch as showWebView plus two flags; note that disableTitleBar travels under
			// the key "disableTitle".
			Intent intent = new Intent( getActivity(), WebViewActivity.class );
			intent.putExtra( "url", url );
			intent.putExtra( "disableBackButton", disableBackButton );
			intent.putExtra( "disableTitle", disableTitleBar );
			getActivity().startActivity( intent );
		}});
	}
	

	/*
	 * #####################################
	 * Email stuff
	 * #####################################
	 */		
	@SuppressWarnings( "deprecation" )
	public void showEmailComposer( final String to, final String subject, final String body, final boolean isHTML, final String attachmentPath )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// dont bother to check if the email actually validates, only that it is long enough to be one
			Log.i( TAG, "preparing ACTION_SEND Intent" );
			// A generic send intent shown through a chooser, so any app that accepts the type can
			// handle it, not only email clients.
			Intent intent = new Intent( android.content.Intent.ACTION_SEND );
			if( isHTML )
			{
				intent.setType( "text/html" );
				// Html.fromHtml turns the markup into a styled Spanned, which the receiving app
				// gets as its text.
				intent.putExtra( android.content.Intent.EXTRA_TEXT, Html.fromHtml( body ) );
			}
			else
			{
				intent.setType( "plain/text" );
				intent.putExtra( android.content.Intent.EXTRA_TEXT,	body );
			}

			if( to != null && to.length() > 5 )
				intent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { to } );
			
			intent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );
			
			if( attachmentPath != null && attachmentPath.length() > 0 )
			{
				intent.putExtra( android.content.Intent.EXTRA_STREAM, Uri.fromFile( new File( attachmentPath ) ) );
				Log.i( TAG, "added attachment to intent" );
			}
			
			Log.i( TAG, "starting Activity with Intent chooser" );
			getActivity().startActivity( Intent.createChooser( intent, "Send mail..." ) );
		}});
	}


	/*
	 * #####################################
	 * SMS stuff
	 * #####################################
	 */		
	public boolean isSMSComposerAvailable()
	{
		final PackageManager packageManager = getActivity().getPackageManager();
		// Having the telephony feature is the only test for SMS; no SMS app is looked up.
		return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);		
	}
	

	public void showSMSComposer( final String phoneNumber, final String body )
	{
		if( !isSMSComposerAvailable() )
		{
			Log.i( TAG,  "SMS is not available on this device" );
			return;
		}

		runOnUiThread( new Runnable() { public void run()
		{
			try
			{
				// On SDK 19 and above the intent is aimed at the default SMS app where one is
				// known.
				if( Build.VERSION.SDK_INT >= 19 )
				{
					final Intent composerIntent;

					// Check to see if there are any numbers and if there are pass it into SENDTO with the data
					Boolean hasPhoneNumber = ( phoneNumber != null && phoneNumber.length() > 10 );

					if( hasPhoneNumber )
					{
						composerIntent = new Intent( Intent.ACTION_SENDTO );
						// The number is parsed as a URI, so it needs a scheme such as "smsto:" for
						// SENDTO to address it.
						composerIntent.setData( Uri.parse( phoneNumber ) );

						// KitKat has no way to set the recipient and the message body so we will still use the SENDTO Intent
						// but also pass along any text we were given
						Log.w( TAG, "On KitKat and above there is no explicit way to both fill the message body and set the phone number for an SMS." );
						Log.w( TAG, "The plugin will send the data via the Intent but there is no guarantee that it will be used by the users' SMS app." );
					}
					else
					{
						composerIntent = new Intent( Intent.ACTION_SEND );
						// A type set after the data would clear it, so only the SEND intent has one.
						composerIntent.setType( "text/plain" );
					}

					composerIntent.putExtra( Intent.EXTRA_TEXT, body );

					// Restricting the intent to the default SMS package skips the chooser; if no
					// default is reported, any matching app may handle it.
					String defaultSMSPackage = Telephony.Sms.getDefaultSmsPackage(getActivity());
					if (defaultSMSPackage != null) {
						composerIntent.setPackage(defaultSMSPackage);
					}
						
					getActivity().startActivity( composerIntent );
				}
				else
				{
					// Before SDK 19 the MMS/SMS view intent is used, with the body in the
					// "sms_body" extra.
					Intent sendIntent = new Intent( Intent.ACTION_VIEW );
					sendIntent.setType( "vnd.android-dir/mms-sms" );
					sendIntent.putExtra( "sms_body", body );

					if( phoneNumber != null && phoneNumber.length() > 10 )
						sendIntent.setData( Uri.parse( phoneNumber ) );
					
					getActivity().startActivity( sendIntent );
				}
			}
			catch( ActivityNotFoundException e )
			{
				Log.e( TAG, "no SMS activity found: " + e.getMessage() );
				Log.i( TAG, "Falling back to simple send via ACTION_VIEW" );
				// The fallback runs inside the same UI-thread runnable right after the failed
				// launch.
				sendSmsFallback( phoneNumber, body );
			}
			catch( Exception e )
			{
				Log.e( TAG, "SMS send failure: " + e.getMessage() );
			}
		}});
	}


	/**
	 * Passes the number as an "address" extra with "smsto:" and ";" removed, so
	 * "smsto:1234567890;" becomes "1234567890".
	 */
	void sendSmsFallback( String phoneNumber, String body )
	{
		try
		{
			Intent sendIntent = new Intent( Intent.ACTION_VIEW );
			sendIntent.setType( "vnd.android-dir/mms-sms" );
			sendIntent.putExtra( "sms_body", body );
			
			if( phoneNumber != null && phoneNumber.length() > 10 )
				sendIntent.putExtra( "address", phoneNumber.replaceAll( "smsto:", "" ).replaceAll(";", "") );
				
			getActivity().startActivity( sendIntent );
		}
		catch( ActivityNotFoundException e )
		{
			Log.e( TAG, "fallback failed. No SMS activity found: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.e( TAG, "fallback failed. SMS send failure: " + e.getMessage() );
		}
	}


	/*
	 * ###########################################
	 * Social
	 * ###########################################
	 */
	public void shareImageWithNativeShareIntent( final String imagePath, final String windowTitle )
	{
		// The file is checked on the caller's thread before anything is posted, so a missing image
		// just returns with nothing shown.
		final File file = new File( imagePath );
		if( !file.exists() )
		{
			Log.i( TAG, "No file could be found at path: " + imagePath + ". Bailing out on image share" );
			return;
		}

		runOnUiThread( new Runnable() { public void run()
		{
			Log.i( TAG, "preparing ACTION_SEND share Intent" );
			Intent intent = new Intent( android.content.Intent.ACTION_SEND );
			
			Uri uri = Uri.fromFile( file );
			intent.setType( "image/*" );
			intent.putExtra( android.content.Intent.EXTRA_STREAM, uri );
				
			Log.i( TAG, "starting Activity with Intent chooser" );

			// clear the share activity from the task when it is reset
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			getActivity().startActivity( Intent.createChooser( intent, windowTitle ) );
		}});
	}


	public void shareWithNativeShareIntent( final String defaultText, final String subject, final String windowTitle, final String imagePath )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			Log.i( TAG, "preparing ACTION_SEND Intent" );
			Intent intent = new Intent( android.content.Intent.ACTION_SEND );
			intent.setType( "text/plain" );
			
			intent.putExtra( android.content.Intent.EXTRA_TEXT, defaultText );
	        intent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );

	        if( imagePath != null )
	        {
	        	File file = new File( imagePath );
	        	if( file.exists() )
	        	{
		        	Uri uri = Uri.fromFile( file );
		        	intent.setType( "image/*" );
		            intent.putExtra( android.content.Intent.EXTRA_STREAM, uri );
	        	}
	        	else
	        	{
	        		Log.i( TAG, "found a path to an image but it wasnt valid. Ensure the path points to an actual file." );
	        	}
	        }
	            
			Log.i( TAG, "starting Activity with Intent chooser" );
	        getActivity().startActivity( Intent.createChooser( intent, windowTitle ) );
		}});
	}

		
	/*
	 * #####################################
	 * Helpers
	 * #####################################
	 */
	/*
	 * @param modeId is 1 for immersive, anything else for normal
	 */
	@SuppressLint( { "InlinedApi", "NewApi" } )
	public void enableImmersiveMode( final int modeId )
	{
		// The sticky immersive flag needs SDK 19, so older versions return without changing
		// anything.
		if( Build.VERSION.SDK_INT < 19 )
		{
			Log.i( TAG, "bailing out. immersive mode is only supported on SDK 19 or above (KitKat)" );
			return;
		}

		runOnUiThread( new Runnable() { public void run()
		{
			View decorView = getActivity().getWindow().getDecorView();
			// The old listener is removed first, so switching back to normal mode stops the sticky
			// flags from being put back.
			decorView.setOnSystemUiVisibilityChangeListener( null );

			if( modeId == 1 )
			{
				setImmersiveModeFlags( true );
				// When the system shows the bars, for example after a swipe, the listener applies
				// the full immersive flags again.
				decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
				{
					public void onSystemUiVisibilityChange( int visibility )
					{
						Log.i( EtceteraPlugin.TAG,  "onSystemUiVisibilityChange. new visibility: " + visibility );
						setImmersiveModeFlags( true );
					}
				});
			}
			else
			{
				setImmersiveModeFlags( false );
			}
		}});
	}
	
	
	/*
	 * ##############################
	 * Image picker
	 * ##############################
	 */
	public void promptToTakePhoto( final String fileName, final boolean saveToPhotoAlbum, final boolean applyExifOrientation )
	{
		// we dont resize if we are taking a photo but we do take the file name and exif orientation setting
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = fileName;
		_applyExifOrientation = applyExifOrientation;
		
		runOnUiThread( new Runnable() { public void run()
		{
				// The proxy activity does the capture and reports back through cameraPhotoTaken.
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
					intent.putExtra( "type", "camera" );
					// fileName must contain a dot: the text before the last one is sent, so
					// "photo.jpg" becomes "photo", and a name with no dot throws on the UI thread.
					intent.putExtra( "filename", fileName.substring( 0, fileName.lastIndexOf('.') ) ); // name without extension
					intent.putExtra( "insertIntoMediaStore", saveToPhotoAlbum );
				getActivity().startActivity( intent );
		}});
	}
	
	
	/**
	 * Starts the proxy Activity to record a video.
	 * @param fileName The name of the file that the video will be saved as in the app cache directory. Note that
	 * this must be a ".3gp"
	 */
	public void promptToTakeVideo( String fileName )
	{
		// switch to a .3gp if required
		if( !fileName.endsWith( "3gp") )
		{
			// A name that has a dot loses its last three characters, which are replaced, so
			// "clip.mp4" becomes "clip.3gp"; a name with no dot gets ".3gp" added, so "clip"
			// becomes "clip.3gp".
			if( fileName.contains( "." ) )
				fileName = fileName.substring( 0, fileName.length() - 3 ) + "3gp";
			else
				fileName += ".3gp";
		}

		_desiredFileName = fileName;

		runOnUiThread( new Runnable() { public void run()
		{
			Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "video" );
				// The recording goes to the app cache directory under the adjusted name, and the
				// result comes back through videoTaken.
				intent.putExtra( "path", getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName );
			getActivity().startActivity( intent );
		}});
	}
	
	
	/**
	 * The proxy activity shows the album picker and returns the chosen path through
	 * photoAlbumItemChosen, which copies it to _desiredFileName.
	 */
	public void promptForPictureFromAlbum( final String fileName )
	{
		_desiredWidth = 0;
		_desiredHeight = 0;
		_desiredFileName = fileName;

		runOnUiThread( new Runnable() { public void run()
		{	
			Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "album" );
			getActivity().startActivity( intent );
		}});
	}
	
	
	/**
	 * Overwrites dst with the whole content of src; opening the output stream truncates any
	 * existing data, and the finally block closes whichever channels were opened even if the
	 * transfer throws.
	 */
	public static void copyFile( File src, File dst ) throws IOException
	{
		if( !dst.exists() )
			dst.createNewFile();

		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try
		{
			inChannel = new FileInputStream( src ).getChannel();
			outChannel = new FileOutputStream( dst ).getChannel();
			// A single transferFrom of inChannel.size() bytes starting at offset 0 of the
			// destination.
			outChannel.transferFrom( inChannel, 0, inChannel.size() );
		}
		finally
		{
			if(inChannel != null)
			{
				inChannel.close();
				inChannel = null;
			}

			if(outChannel != null)
			{
				outChannel.close();
				outChannel = null;
			}
		}
	}
	

	/**
	 * copies over only the GPS and Orientation EXIF data
	 * @param from file to get data from
	 * @param to file to copy data to
	 */
	private void copyExifData( String from, String to )
	{
		try
		{
			// Copies only the orientation tag and the four GPS latitude/longitude tags, each only
			// when present in the source; saveAttributes then writes them into the destination
			// file.
			ExifInterface oldexif = new ExifInterface( from );
			ExifInterface newexif = new ExifInterface( to );

			if( oldexif == null || newexif == null )
			{
				Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over" );
				return;
			}

			String attribute;

			// Orientation
			attribute = oldexif.getAttribute( ExifInterface.TAG_ORIENTATION );
			if( attribute != null )
				newexif.setAttribute( ExifInterface.TAG_ORIENTATION, attribute );

			// GPS
			attribute = oldexif.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
			if( attribute != null )
				newexif.setAttribute( ExifInterface.TAG_GPS_LATITUDE, attribute );

			attribute = oldexif.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
			if( attribute != null )
				newexif.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, attribute );

			attribute = oldexif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
			if( attribute != null )
				newexif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, attribute );

			attribute = oldexif.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );
			if( attribute != null )
				newexif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, attribute );

			Log.i( TAG, "Exif data copied to new file" );
			newexif.saveAttributes();
		}
		catch( IOException e )
		{

			Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over: " + e.getMessage() );
		}
	}


	/**
	 * Turns any IOException into FileNotFoundException so callers such as photoAlbumItemChosen
	 * only need one catch.
	 */
	private void copyFileAtPath( String fromFileLocation, String toFileLocation ) throws FileNotFoundException
	{
		File fromFile = new File( fromFileLocation );
		File toFile = new File( toFileLocation );
		
		try
		{
			copyFile( fromFile, toFile );
		}
		catch( IOException e )
		{
			Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
			throw new FileNotFoundException();
		}
	}

	
	public boolean resizeImageAtPath( String path, int width, int height )
	{
		boolean isSuccess = false;
		Bitmap original = null;
		FileOutputStream out;

		try
		{
			// The picture is decoded into memory before the path is opened for writing, because
			// opening it for output truncates the file.
			FileInputStream in = new FileInputStream( path );
			original = BitmapFactory.decodeFileDescriptor( in.getFD() );
			in.close();
			
			// From here the original file is empty; the decoded bitmap is the only copy of the
			// picture.
			out = new FileOutputStream( path );
		}
		catch (Exception e)
		{ 
			Log.e( TAG, "Image does not exist at path: " + path );
			return false;
		}		
		finally
		{
			if( original == null )
			{
				Log.e( TAG, "could not create Bitmap from file" );
				return false;
			}
		}

		// create the new bitmap, save it and clean up
		Log.i( TAG, "resizing image at path: " + path );
		Log.i( TAG, "desired image size: " + width + " x " + height );
		// Scales to exactly width by height without keeping the aspect, so 1000x500 resized to
		// 512x512 is stretched vertically.
		Bitmap scaled = Bitmap.createScaledBitmap( original, width, height, true );
		// Always written as PNG, whose lossless format ignores the quality value, to the original
		// path whatever its extension, so "photo.jpg" ends up holding PNG data.
		scaled.compress( Bitmap.CompressFormat.PNG, 100, out );
		try
		{
			out.close();
		}
		catch( IOException e )
		{
			Log.e( TAG, "error closing image file: " + e.getMessage() );
		}
		System.gc();
		isSuccess = true;

		return isSuccess;
	}
	
	
	/**
	 * Rescales by one factor on both axes and writes it back in place as JPEG at quality 70; an
	 * 800x600 image at 0.5 becomes 400x300. A missing or unreadable file only logs.
	 */
	public void scaleImageAtPath( String imagePath, float scale )
	{
		Bitmap originalBitmap = BitmapFactory.decodeFile( imagePath );
		
		if( originalBitmap == null )
		{
			Log.e( TAG, "could not find image at path: " + imagePath );
			return;
		}
		
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.postScale( scale, scale );
		
		// The Matrix applies the scale while copying, and the final true turns on filtering.
		Bitmap scaledBitmap = Bitmap.createBitmap( originalBitmap, 0, 0, width, height, matrix, true );

		try
		{
			FileOutputStream out = new FileOutputStream( imagePath );
			scaledBitmap.compress( Bitmap.CompressFormat.JPEG, 70, out );
			out.close();
		}
		catch( IOException e )
		{
			Log.i( TAG, "error saving image to disk: " + e.getMessage() );
		}

		System.gc();
	}
	
	
	/**
	 * Gets an images size as a "width,height" string. Returns a "0,0" string if not successful.
	 */
	public String getImageSizeAtPath( String imagePath )
	{
		// Decodes the whole image only to read its size; anything that can't be decoded gives
		// "0,0".
		Bitmap originalBitmap = BitmapFactory.decodeFile( imagePath );
		
		if( originalBitmap == null )
		{
			Log.e( TAG, "could not find image at path: " + imagePath );
			return "0,0";
		}
		
		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();
		originalBitmap = null;
		System.gc();
		
		// e.g. a 1024 by 768 image gives "1024,768".
		return width + "," + height;
	}


	/**
	 * Saves the image at imagePath to the Android gallery, using the name of its parent folder as the image title.
	 */
	@SuppressLint( "DefaultLocale" )
	public boolean saveImageToGallery( String imagePath, String title )
	{
		boolean isSuccess = false;
		
		try
		{
			File file = new File( imagePath );
			// A path without a parent, such as a bare "a.png", leaves parent null; the
			// NullPointerException below is caught and false is returned.
			File parent = file.getParentFile();
			parent.toString().toLowerCase();
			// The parent folder name, lower-cased, becomes the image title: "/sdcard/MyPics/a.png" gives
			// "mypics".
			String folderName = parent.getName().toLowerCase();

			Bitmap originalBitmap = BitmapFactory.decodeFile( imagePath );
			// The decoded bitmap is passed with the folder name as its title.
			String location = ImageUtils.insertImageIntoGallery( getActivity().getContentResolver(), originalBitmap, folderName, null );

			// Success means only that insertImageIntoGallery returned a non-null location.
			isSuccess = location != null ? true : false;
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
		}
		
		return isSuccess;
	}
	

	public void photoAlbumItemChosen( String path )
	{
		if( path == null )
		{
			sendUnityMessage( "albumChooserCancelled", "" );			
		}
		else
		{
			Log.i( TAG, "photoAlbumItemChosen with path: " + path );

			// copy the chosen file into the cache directory under the desired file name
			String destinationPath = getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName;
			try 
			{
				copyFileAtPath( path, destinationPath );
				sendUnityMessage( "albumChooserSucceeded", destinationPath );
			}
			catch (FileNotFoundException e)
			{
				Log.i( TAG, "file could not be found: " + path );
				sendUnityMessage( "albumChooserCancelled", "" );
			}
		}
	}

	/**
	 * Runs on a new thread because fetching the image through the content resolver can block.
	 */
	public void photoAlbumChosePicassaImage(final Uri imagePath, final File outPath)
	{
		new Thread( new Runnable() { public void run()
		{
			try
			{
				File storage;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					storage = new File(android.os.Environment.getExternalStorageDirectory(), ".OCFL311");
				}
				else
				{
					storage = getActivity().getCacheDir();
				}
				if( !storage.exists() )
					storage.mkdirs();

				// The image is decoded through the content resolver and saved as JPEG at quality
				// 90 to outPath.
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagePath);
				// Opened only once the bitmap is fetched, so a failed fetch leaves no stream open.
				FileOutputStream fos = new FileOutputStream(outPath);
				bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fos );
				fos.close();
				
				Log.i( TAG, "fetched Picassa bitmap and saved to disk: " + outPath.getAbsolutePath() );
            		
				System.gc();

				runOnUiThread( new Runnable() { public void run()
				{
					// Success is reported on the UI thread with outPath, which
					// photoAlbumItemChosen then copies into the cache directory.
					photoAlbumItemChosen(outPath.getAbsolutePath());
				}});
			}
			catch (Exception e)
			{
				Log.i(TAG, "error fetching picassa bitmap: " + e);
				// On failure the cancel path runs straight from this worker thread, which sends
				// "albumChooserCancelled".
				photoAlbumItemChosen(null);
			}
		}}).start();
	}

	/**
	 * Downloads the image on a new thread, copying the URL's stream byte for byte to outPath.
	 */
	public void photoAlbumChoseRemoteImage(final String imagePath, final File outPath)
	{
		new Thread( new Runnable() { public void run()
		{
			try
			{
				File storage;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					storage = new File(android.os.Environment.getExternalStorageDirectory(), ".OCFL311");
				}
				else
				{
					storage = getActivity().getCacheDir();
				}
				if( !storage.exists() )
					storage.mkdirs();
				
				InputStream is = new URL( imagePath ).openStream();
			    OutputStream os = new FileOutputStream( outPath );
			    
			    try
			    {
				    byte[] b = new byte[1024];
				    int length;
	
				    // read returns -1 at the end of the stream; each pass copies at most 1024
				    // bytes.
				    while ((length = is.read(b, 0, b.length)) >= 0) {
				        os.write(b, 0, length);
				    }
	
				    // Posted to the UI thread, while the finally block closes both streams on this
				    // thread.
				    runOnUiThread( new Runnable() { public void run() {
						photoAlbumItemChosen( outPath.getAbsolutePath() );
					}});
				}
			    finally
			    {
				    os.close();
				    is.close();
			    }
			}
			catch (Exception e)
			{
				Log.i(TAG, "error remote picassa bitmap: " + e);
				photoAlbumItemChosen(null);
			}
		}}).start();
	}


	
	public void cameraPhotoTaken( String path )
	{
		if( path == null )
		{
			sendUnityMessage( "photoChooserCancelled", "" );
		}
		else
		{
			// When Exif handling was requested, the file is rewritten in place before the success
			// message, so the receiver sees the corrected pixels.
			if( _applyExifOrientation )
			{
				Log.i( TAG, "applyExifOrientation set to true so handling now" );
				applyExifOrientation( path );
			}

			sendUnityMessage( "photoChooserSucceeded", path );
		}
	}


	// rewrites the image so that its pixels match the orientation stored in its Exif data
	void applyExifOrientation( String imgPath )
	{
	    try
	    {
	        ExifInterface exif = new ExifInterface( imgPath );
	        // A missing orientation tag reads as ORIENTATION_NORMAL.
	        int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );

	        Matrix matrix = new Matrix();
	        switch( orientation )
	        {
	        	// Each case builds the transform that undoes the stored orientation; ROTATE_90,
	        	// for instance, rotates 90 degrees clockwise, so a 4000x3000 frame becomes
	        	// 3000x4000.
	        	case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	        		matrix.setScale( -1, 1 );
	        		break;
	        	case ExifInterface.ORIENTATION_ROTATE_180:
	        		matrix.setRotate( 180 );
	        		break;
	        	case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	        		matrix.setRotate( 180 );
	        		matrix.postScale( -1, 1 );
	        		break;
	        	case ExifInterface.ORIENTATION_TRANSPOSE:
	        		matrix.setRotate( 90 );
	        		matrix.postScale( -1, 1 );
	        		break;
	        	case ExifInterface.ORIENTATION_ROTATE_90:
	        		matrix.setRotate( 90 );
	        		break;
	        	case ExifInterface.ORIENTATION_TRANSVERSE:
	        		matrix.setRotate( -90 );
	        		matrix.postScale( -1, 1 );
	        		break;
	        	case ExifInterface.ORIENTATION_ROTATE_270:
	        		matrix.setRotate( -90 );
	        		break;
	        	// Normal and any other value return here, leaving the file untouched.
	        	default:
	        		// nothing to rotate or flip
	        		return;
	        }

	        try
	        {
	        	Bitmap source = BitmapFactory.decodeFile( imgPath );
		        int w = source.getWidth();
		        int h = source.getHeight();
		
		        //Bitmap that will contain our final image.
		        //Create it with the flipped/rotated matrix so off the bat it is in the correct orientation
		        Bitmap dstBmp = Bitmap.createBitmap( source, 0, 0, w, h, matrix, true );

		        Log.i( TAG, "image size: " + source.getWidth() + " x " + source.getHeight() );

		        //we need to rewrite the oriented image
		        File file = new File( imgPath );
		        FileOutputStream out = new FileOutputStream(file);
		        // Written back to the same path as JPEG at quality 100; Bitmap.compress writes no
		        // Exif data, so the orientation tag is gone and a second call won't turn the image
		        // again.
		        dstBmp.compress( Bitmap.CompressFormat.JPEG, 100, out );
		        out.flush();
		        out.close();

			    //Containers for the Bitmap are not freed on Android until GC happens 
		        source.recycle();
		        source = null;
				
			    dstBmp.recycle();
			    dstBmp = null;

		    }
	        catch( OutOfMemoryError e )
	        {
	            // An OutOfMemoryError is caught here and only logged, so the receiver still gets
	            // the success message.
	            e.printStackTrace();
	        }
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	}


	/**
	 * A null path means the recording was cancelled.
	 */
	public void videoTaken( String path )
	{
		if( path == null )
			sendUnityMessage( "videoRecordingCancelled", "" );
		else
			sendUnityMessage( "videoRecordingSucceeded", path );
	}


	/*
	 * ##############################
	 * Text to Speech
	 * ##############################
	 */
	public void initTTS()
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// Posted to the UI thread; the engine is built there and onInit reports the result.
			tts();
		}});
	}


	public void teardownTTS()
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// stop then shutdown frees the engine; the field is cleared so tts() can build a fresh
			// one later.
			if( _tts != null )
			{
				_tts.stop();
				_tts.shutdown();
				_tts = null;
			}
		}});
	}


	public void speak( final String text, final int queueMode )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			HashMap<String,String> ttsParams = getTtsUtteranceIdHashMap();
			// queueMode is passed straight through (QUEUE_FLUSH or QUEUE_ADD); only an immediate
			// ERROR result is reported, as "ttsFailedToSpeak".
			if( tts().speak( text, queueMode, ttsParams ) == TextToSpeech.ERROR )
				sendUnityMessage( "ttsFailedToSpeak", "" );
		}});
	}


	public void stop()
	{
		runOnUiThread( new Runnable() { public void run()
		{
			// If no engine exists yet, this call builds one before stopping it.
			if( tts().stop() == TextToSpeech.ERROR )
				Log.i( TAG, "tts failed to stop" );
		}});
	}


	public void playSilence( final long durationInMs, final int queueMode )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			HashMap<String,String> ttsParams = getTtsUtteranceIdHashMap();
			// Takes an utterance id like speak does, so ttsUtteranceCompleted also fires when the
			// silence ends.
			if( tts().playSilence( durationInMs, queueMode, ttsParams ) == TextToSpeech.ERROR )
				Log.i( TAG, "tts failed to play silence" );
		}});
	}


	public void setPitch( final float pitch )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			if( tts().setPitch(pitch ) == TextToSpeech.ERROR )
				Log.i( TAG, "tts failed to set pitch" );
		}});
	}


	public void setSpeechRate( final float rate )
	{
		runOnUiThread( new Runnable() { public void run()
		{
			if( tts().setSpeechRate( rate ) == TextToSpeech.ERROR )
				Log.i( TAG, "tts failed to set speech rate" );
		}});
	}


	/**
	 * Reports "1" for SUCCESS and "0" for any other status.
	 */
	@Override
	public void onInit( int status )
	{
		// send a message to let Unity know that we have init'd the TTS engine...or not
		if( status == TextToSpeech.SUCCESS )
			sendUnityMessage( "ttsInitialized", "1" );
		else
			sendUnityMessage( "ttsInitialized", "0" );
	}
	
	
	@Override
	public void onUtteranceCompleted( String utteranceId )
	{
		// The id is the string given by getTtsUtteranceIdHashMap for that utterance.
		sendUnityMessage( "ttsUtteranceCompleted", utteranceId );		
	}
	

	/*
	 * ##############################
	 * Ask for Update/Review
	 * ##############################
	 */
	public void askForReviewSetButtonTitles( String remindLater, String dontAsk, String btnRateIt )
	{
		_askForReviewRemindMeLater = remindLater;
		_askForReviewDontAskAgain = dontAsk;
		_askForReviewRateIt = btnRateIt;
	}
	
	
	/**
	 * Simple high level logic for when to prompt for reviews. It is completely optional and doesnt need to be used if your
	 * app/game uses its own methods of tracking when to call askForReviewNow.
	 */
	public boolean askForReview( int launchesUntilPrompt, int hoursUntilFirstPrompt, int hoursUntilPrompt, String title, String message )
	{
		// Every Ask For Review method shares the private preferences file "RTA".
		SharedPreferences settings = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );

		// if the user clicked "Do not ask again", kick out immediately
		boolean dontShowAgain = settings.getBoolean( DONT_SHOW_AGAIN_KEY, false);
		// Once the flag is set, the call returns before counting, so the launch count stops
		// growing.
		if( dontShowAgain )
			return false;

		SharedPreferences.Editor edit = settings.edit();
		
		// increment our launchCount
		long launchCount = settings.getLong( LAUNCH_COUNT_KEY, 0 );
		// Each call counts as one launch, so calling it more than once per start inflates the
		// count.
		launchCount++;
		edit.putLong( LAUNCH_COUNT_KEY, launchCount );
		
		// make sure we have a first launch date
		Long firstLaunchDate = settings.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
		// 0 means no date is stored yet; the first call stores the current time.
		if( firstLaunchDate == 0 )
		{
			Log.i( TAG, "first launch date not set in prefs. setting it now" );
			firstLaunchDate = System.currentTimeMillis();
			edit.putLong( FIRST_LAUNCH_DATE_KEY, firstLaunchDate );
		}

		// check to see if we have exceeded our launchCount
		boolean alertShown = false;
		// e.g. with 3 launches, 24 first hours and 48 throttle hours, the third call at least 24
		// hours after the first one shows the prompt, and later prompts need 48 hours since the
		// last.
		if( launchCount >= launchesUntilPrompt )
		{
			Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
			// check to see if we have passed the hour quota since our first launch
			if( System.currentTimeMillis() >= ( firstLaunchDate + ( hoursUntilFirstPrompt * 60L * 60 * 1000 ) ) )
			{
				Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );
				// we passed the first launch prompt threshold. do we need to throttle?
				Long lastPromptDate = settings.getLong( LAST_TIME_ASKED, 0 );
				
				// The 60L makes the product a long; in int, 1000 hours would need 3,600,000,000 ms
				// and overflow.
				boolean okWithThrottling = System.currentTimeMillis() >= ( lastPromptDate + ( hoursUntilPrompt * 60L * 60 * 1000 ) );
				if( lastPromptDate == 0 || okWithThrottling )
				{
					Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );
					// show the alert
					edit.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );
					// The time is recorded before the dialog shows, so "remind me later" is
					// throttled by hoursUntilPrompt without any further write.
					alertShown = true;

					// prompt the user
					askForReviewNow( title, message );
				}
			}
		}
		// The count, first launch date and last asked time are committed together; askForReviewNow
		// has only posted the dialog by this point.
		edit.commit();
		
		return alertShown;
	}
	

	/**
	 * Prompts the user to rate the app by putting up an alert with the options specified in askForReviewSetButtonTitles.
	 * This method could be called in a button press to prompt the user instead of using askForReview.
	 * 
	 * Note that if the user taps "Do not ask again" that local storage will be used to track this so no further question
	 * asking will ever occur.
	 */
	public void askForReviewNow( final String title, final String message )
	{
		// The flag is checked again so that direct calls also respect "don't ask again".
		final SharedPreferences settings = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );

		boolean dontShowAgain = settings.getBoolean( DONT_SHOW_AGAIN_KEY, false);
		if( !dontShowAgain )
		{
			// this has to go on the UI thread
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					// dialog
					final Dialog dialog = new Dialog( getActivity() );
					dialog.setTitle( title );
					// Neither the back key nor a touch outside closes it, so one of the three
					// buttons must be pressed.
					dialog.setCancelable( false );
					dialog.setCanceledOnTouchOutside( false );
					
					LinearLayout layout = new LinearLayout( getActivity() );
					layout.setPadding( 5, 0, 5, 0 );
					layout.setOrientation( LinearLayout.VERTICAL );
					
					// text
					TextView text = new TextView( getActivity() );
					text.setIncludeFontPadding( true );
					text.setText( message );
					// A fixed text width of 500 px.
					text.setWidth( 500 );
					layout.addView( text );
					
					View spacer = new View( getActivity() );
					spacer.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
					layout.addView( spacer );
					
					// rate it button
					Button rateItBtn = new Button( getActivity() );
					rateItBtn.setText( _askForReviewRateIt );
					rateItBtn.setOnClickListener(new View.OnClickListener()
					{
						public void onClick( View v )
						{
							// Rating sets the same flag as "don't ask again", so a user who rated
							// is never asked again.
							SharedPreferences.Editor edit = settings.edit();
							edit.putBoolean( DONT_SHOW_AGAIN_KEY, true );
							edit.commit();
							openReviewPageInPlayStore();
							dialog.dismiss();
						}
					});
					layout.addView(rateItBtn);
					
					// remind me later button
					Button remindBtn = new Button( getActivity() );
					remindBtn.setText( _askForReviewRemindMeLater );
					remindBtn.setOnClickListener(new View.OnClickListener()
					{
						public void onClick( View v )
						{
							// Only sends a message; nothing is stored, so askForReview asks again
							// once its throttle allows.
							sendUnityMessage( "askForReviewRemindMeLater", "" );
							dialog.dismiss();
						}
					});
					layout.addView(remindBtn);
					
					// dont ask again
					Button dontAskAgainBtn = new Button( getActivity() );
					dontAskAgainBtn.setText( _askForReviewDontAskAgain );
					dontAskAgainBtn.setOnClickListener(new View.OnClickListener()
					{
						public void onClick( View v )
						{
							sendUnityMessage( "askForReviewDontAskAgain", "" );
							SharedPreferences.Editor edit = settings.edit();
							edit.putBoolean( DONT_SHOW_AGAIN_KEY, true );
							edit.commit();
							dialog.dismiss();
						}
					});
					layout.addView( dontAskAgainBtn );
					
					// set dialog contents and show it
					dialog.setContentView( layout );
					dialog.show();
					
					// set the dialog width to something small so that the text wraps
		            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		            WindowManager wm = getActivity().getWindowManager();
		            // The window is set to 80% of the display width, e.g. 864 px on a 1080 px
		            // display; this must run after show(), when the dialog's window attributes
		            // exist.
		            float width = wm.getDefaultDisplay().getWidth() * 0.8f;
		            layoutParams.copyFrom( dialog.getWindow().getAttributes() );
		            layoutParams.width = (int)width;

		            dialog.getWindow().setAttributes( layoutParams );
				}
			});
		}
	}

	
	/**
	 * Resets all Ask For Review settings to their defaults including the DONT_SHOW_AGAIN_KEY value
	 */
	public void resetAskForReview()
	{
		// Clears every key, including the launch count and first launch date, so the next
		// askForReview starts counting again from 1.
		SharedPreferences settings = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = settings.edit();
		edit.clear();
		edit.commit();
	}


	public void openReviewPageInPlayStore()
	{
		// Sent on the caller's thread before the store is opened, even if no store app is found
		// afterwards.
		sendUnityMessage( "askForReviewWillOpenMarket", "" );
		
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				// This branch only logs; both SDK levels then take the same URI path below.
				if( Build.VERSION.SDK_INT >= 11 )
				{
					Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );
				}
					
				// get the package id
				String packageId = getActivity().getPackageName();

				try
				{
					if (isAmazonAppStore)
					{
						getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "amzn://apps/android?p=" + packageId ) ) );
					} else {
						getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageId ) ) );
					}
				}
				catch( ActivityNotFoundException e )
				{
					Log.e( TAG, "no store app found: " + e.getMessage() );
				}
			}
		});
	}
	
	
	public void loadContacts(final int startIndex, final int numContacts)
	{
    
		new Thread( new Runnable() { public void run()
		{
			try {
				// Runs on a new thread; whatever readContacts returns for startIndex and
				// numContacts is sent as text, and a JSONException only logs with no message sent.
				String data = ContactFetcher.readContacts( getActivity(), startIndex, numContacts).toString();
				
				sendUnityMessage( "contactsLoaded", data );
			} catch (JSONException e) {
	            e.printStackTrace();
            }
		}}).start();
	}
	
	
	/*
	 * ###############################
	 * CameraHelper methods
	 * ###############################
	 */

	// we will hold a reference here so we don't have to worry about crawling the view hierarchy
	private RelativeLayout _webViewLayout;

	
	public void startCameraCapture( final boolean useFrontFacingCamera, final int left, final int top, final int width, final int height )
	{
		// The same slot holds the inline web view's layout, so this also refuses while a web view
		// is shown.
		if( _webViewLayout != null )
		{
			Log.i( TAG, "NOT starting camera capture. There is already one in progress." );
			return;
		}
		
		runOnUiThread( new Runnable() 
		{ 
			public void run()
			{
				// TextureView only draws in a hardware-accelerated window.
				getActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
				getScreenDensity();
					
				// create a layout to hold our textureview
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
				params.leftMargin = left;
				params.topMargin = top;
				
				TextureView textureView = new TextureView( getActivity() );
				// This object is the surface listener, and recording starts in
				// onSurfaceTextureAvailable once the surface exists.
				textureView.setSurfaceTextureListener( EtceteraPlugin.this );
				textureView.setLayoutParams( params );
				
				// The preview view and the camera choice are set on CameraHelper before the view
				// is attached, because the surface callback reads them.
				CameraHelper.previewTextureView = textureView;
				CameraHelper.instance()._useFrontFacingCamera = useFrontFacingCamera;
				
				_webViewLayout = new RelativeLayout( getActivity() );
				_webViewLayout.addView( textureView, params );
	
				// add the textureview to our current View hierarchy
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				Log.i( TAG, "TextureView is created and in the view hierarchy" );
	
				// set up our frame that will be used to define the location of the TextureView
				frameLeft = left;
				frameTop = top;
				frameWidth = width;
				frameHeight = height;
			}
		});
	}

	/**
	 * The raw pixel frame stored by startCameraCapture; cameraCaptureDidStart applies it once the
	 * video size is known.
	 */
	int frameLeft;
	int frameTop;
	int frameWidth;
	int frameHeight;
	

	public void cameraCaptureDidStart()
	{
		Log.i( TAG, "cameraCaptureDidStart. Updating the camera capture texture view" );
		// apply the frame stored by startCameraCapture
		try
		{
			// By now the video size should be set; until then the update method returns without
			// changing anything.
			cameraCaptureUpdateTextureViewSize( frameLeft, frameTop, frameWidth, frameHeight );
		}
		catch( Exception e )
		{
			Log.e( TAG, "error updating texture view: " + e.getMessage() );
			Log.i( TAG, String.format( "attempted to use size: %d,%d %d,%d", frameLeft, frameTop, frameWidth, frameHeight ) );
		}
	}


	public void stopCameraCapture()
	{
		if( _webViewLayout != null )
		{
			runOnUiThread( new Runnable() 
			{ 
				public void run() 
				{
					// clean up any video recording if needed
					_webViewLayout.removeAllViews();
					// The cast assumes the parent chosen by addContentView is a FrameLayout.
					FrameLayout parent = (FrameLayout)_webViewLayout.getParent();
					if( parent != null )
						parent.removeView( _webViewLayout );
					_webViewLayout.removeAllViews();
				    _webViewLayout = null;
					
			        // The static preview is cleared first, so later frame updates return early; a
			        // null path from stopRecording is reported as a cancel.
			        CameraHelper.previewTextureView = null;
			        String path = CameraHelper.instance().stopRecording();
					if( path == null )
						sendUnityMessage( "videoRecordingCancelled", "" );
					else
						sendUnityMessage( "videoRecordingSucceeded", path );
				}
			});
		}
	}
	

	public void cameraCaptureSetFrame( final int left, final int top, final int width, final int height )
	{
		// Checked on the caller's thread; with no preview running nothing is posted.
		if( CameraHelper.previewTextureView == null )
			return;

		runOnUiThread( new Runnable()
		{
			public void run()
			{
				getScreenDensity();
					
				// The current params are changed in place; the update method then sets a fresh set
				// along with the transform.
				RelativeLayout.LayoutParams textureViewParams = (RelativeLayout.LayoutParams)CameraHelper.previewTextureView.getLayoutParams();
				textureViewParams.leftMargin = left;
				textureViewParams.topMargin = top;
				textureViewParams.width = width;
				textureViewParams.height = height;
				
				cameraCaptureUpdateTextureViewSize( left, top, width, height );
			}
		});
	}
	
	
	/**
	 * Builds a centred scale transform that matches the preview to the video aspect and posts it
	 * with the new layout to the UI thread; it does nothing without a preview or before the video
	 * size is known.
	 */
	private void cameraCaptureUpdateTextureViewSize( int left, int top, int width, int height )
	{
		if( CameraHelper.previewTextureView == null )
			return;

		int mVideoWidth = CameraHelper.videoFrameWidth;
		int mVideoHeight = CameraHelper.videoFrameHeight;

		if( mVideoWidth == 0 || mVideoHeight == 0 )
		{
			Log.i( TAG, "we have no video size to work with yet so we cant update the texture view size" );
			return;
		}

		float scaleX;
		float scaleY;

		// make the input view match our input aspect
		if( mVideoWidth > width && mVideoHeight > height )
		{
			// Video bigger on both axes: e.g. 1280x720 into 640x360 gives scaleX 2 and scaleY 2.
			scaleX = (float)mVideoWidth / width;
			scaleY = (float)mVideoHeight / height;
		}
		else if( mVideoWidth < width && mVideoHeight < height )
		{
			// Video smaller on both axes: e.g. 320x240 into 640x480 gives scaleX 480/240 = 2 and
			// scaleY 640/320 = 2.
			scaleX = (float)height / mVideoHeight;
			scaleY = (float)width / mVideoWidth;
		} 
		else if( width > mVideoWidth )
		{
			// Only the view width is larger: e.g. 640x480 into 800x400 gives scaleY
			// (800/640)/(400/480) = 1.25/0.833 = 1.5.
			scaleX = 1.0f;
			scaleY = (float)width / mVideoWidth / ( (float)height / mVideoHeight );
		} 
		else if( height > mVideoHeight )
		{
			// Only the view height is larger: e.g. 640x480 into 400x600 gives scaleX
			// (600/480)/(400/640) = 1.25/0.625 = 2.
			scaleX = (float)height / mVideoHeight / ( (float)width / mVideoWidth );
			scaleY = 1.0f;
		} 
		else
		{
			// Covers every case left, for example a view exactly the size of the video.
			scaleX = 1.0f;
			scaleY = 1.0f;
		}

		// center our scale pump point
		float px = width / 2f;
		float py = height / 2f;

		final Matrix matrix = new Matrix();
		// Scaling about the view centre spreads any overflow evenly over both edges.
		matrix.setScale( scaleX, scaleY, px, py );

		Log.i( TAG, "using scale: " + scaleX + ", " + scaleY );

		// adjust the textureview size
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
		params.leftMargin = left;
		params.topMargin = top;
		
		// Posted because cameraCaptureDidStart may call this off the UI thread.
		runOnUiThread( new Runnable() { public void run()
		{
			CameraHelper.instance().previewTextureView.setLayoutParams( params );
			CameraHelper.instance().previewTextureView.setTransform( matrix );
		}});
	}


	public void inlineWebViewShow( final String url, final int left, final int top, final int width, final int height )
	{
		// Any layout in the shared slot is closed first, camera preview included; close posts its
		// removal before this method posts the new view, so the UI thread removes before it adds.
		if( _webViewLayout != null )
			inlineWebViewClose();
		
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				// get density of screen and set up the frame
				float density = getActivity().getResources().getDisplayMetrics().density;
				// Frame values are in density units, multiplied by the screen density. With
				// density 1.5, a 300x200 frame at 10,20 becomes 450x300 px at 15,30. The camera
				// frame is used in raw pixels.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)( width * density ), (int)( height * density ) );
				params.leftMargin = (int)( left * density );
				params.topMargin = (int)( top * density );
				
				// create the webview
				_webView = WebViewActivity.createWebView( getActivity() );
			    // Each finished page load sends its URL as "webViewDidLoadURL".
			    _webView.setWebViewClient( new WebViewClient()
			    {		    
		            public void onPageFinished( WebView view, String url )
		            {
		                super.onPageFinished( view, url );
		                instance().sendUnityMessage( "webViewDidLoadURL", url );
		            }
			    });
			    
		        // Page script reaches this object as UnityBridge: sendMessage and call both
		        // forward their string as "inlineWebViewJSCallback", and test only logs. These
		        // methods run on a WebView background thread, not the UI thread.
		        _webView.addJavascriptInterface( new Object() 
		        { 
		        	@JavascriptInterface
		        	@SuppressWarnings( "unused" )
		        	public void sendMessage( final String msg ) 
		        	{ 
		        		Log.i( TAG, "received a message from JS: " + msg );
		        		sendUnityMessage( "inlineWebViewJSCallback", msg );
		        	}
		        	

		        	@JavascriptInterface
		        	@SuppressWarnings( "unused" )
		        	public void call( final String msg ) 
		        	{	
		        		Log.i( TAG, "received a message from JS to the call method: " + msg );
		        		sendUnityMessage( "inlineWebViewJSCallback", msg );
		        	}
		        	
		        	
		        	@JavascriptInterface
		        	@SuppressWarnings( "unused" )
		        	public void test() 
		        	{	
		        		Log.i( TAG, "received a message from JS to the test method" );
		        	}

		        }, "UnityBridge" ); 
				
				// add it into the view hierarchy
				_webViewLayout = new RelativeLayout( getActivity() );
				_webView.setLayoutParams( params );
				_webViewLayout.addView( _webView, params );
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

				// load the URL
		        _webView.loadUrl( url );

				// The URL load has only been started here; completion is reported by
				// onPageFinished.
				Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
			}
		});
	}
	

	/**
	 * The null check runs on the caller's thread, but the fields are only cleared inside the
	 * posted runnable.
	 */
	public void inlineWebViewClose()
	{
		if( _webViewLayout != null )
		{
			runOnUiThread( new Runnable() { public void run() {
				_webViewLayout.removeAllViews();
				FrameLayout parent = (FrameLayout)_webViewLayout.getParent();
				if( parent != null )
					parent.removeView( _webViewLayout );
				_webViewLayout.removeAllViews();
			    _webViewLayout = null;
				
			    // Cleared inside the runnable, so a call to inlineWebViewSetUrl made just after
			    // close can still find the old view.
			    _webView = null;
			}});
		}
	}


	public void inlineWebViewSetUrl( final String url )
	{
		if( _webView != null )
		{
			runOnUiThread( new Runnable() { public void run()
			{
				Log.i( TAG, "webview url changing to: " + url );
				_webView.loadUrl( url );
			}});
		}
	}
	

	public String inlineWebViewGetUrl()
	{
		// Returns null when no inline web view exists.
		return _webView == null ? null : _webView.getUrl();
	}


	private WebView _webView;
	/**
	 * Takes the same density-independent units as inlineWebViewShow and multiplies each value by
	 * the screen density.
	 */
	public void inlineWebViewSetFrame( final int left, final int top, final int width, final int height )
	{
		if( _webView != null )
		{
			runOnUiThread( new Runnable() 
			{ 
				public void run()
				{
					// get density of screen and set up the frame
					float density = getActivity().getResources().getDisplayMetrics().density;
					RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
					webViewParams.leftMargin = (int)( left * density );
					webViewParams.topMargin = (int)( top * density );
					webViewParams.width = (int)( width * density );
					webViewParams.height = (int)( height * density );
					_webView.setLayoutParams( webViewParams );
				}
			});
		}
	}

	
	@Override
	public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
	{
		// Fires once the preview surface exists; from here CameraHelper records into the preview
		// view with the camera choice stored by startCameraCapture.
		Log.i( TAG, "onSurfaceTextureAvailable. width: " + width + ", height: " + height );

		// now we have the surface, we can start recording!
		CameraHelper.instance().startRecording( CameraHelper.previewTextureView, CameraHelper.instance()._useFrontFacingCamera );
	}


	@Override
	public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
	{
		Log.i( TAG, "onSurfaceTextureDestroyed" );
		// Returning false tells TextureView the listener takes over releasing the SurfaceTexture.
		return false;
	}


	@Override
	public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
	{
		Log.i( TAG, "onSurfaceTextureSizeChanged" );
	}


	@Override
	public void onSurfaceTextureUpdated( SurfaceTexture surface )
	{
	}
	
	
	
	/*
	 * ################################
	 * P31 Media scanner stuff
	 * ################################
	 */
	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		/**
		 * The file to scan, always scanned as "image/png" whatever its real type.
		 */
		private File _file;
		private MediaScannerConnection _scanner;
		/**
		 * Set once the connection callback fires, so setScanner can tell whether it arrived too
		 * late for onMediaScannerConnected to scan.
		 */
		private boolean _scannerConnected;
		
		public P31MediaScanner( File file )
		{
			_file = file;
		}
		
		/**
		 * Whichever of this and onMediaScannerConnected comes second starts the scan, so the file
		 * is scanned once whatever the order.
		 */
		public void setScanner( MediaScannerConnection scanner )
		{
			Log.i( TAG, "scanner set" );
			_scanner = scanner;
			
			// if we got connected already, run the scan
			if( _scannerConnected )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" ); 
		}
		

		/**
		 * If the scanner reference isn't set yet, only the flag is recorded, and setScanner does
		 * the scan later.
		 */
		@Override
		public void onMediaScannerConnected() 
		{
			Log.i( TAG, "scanner connected" );
			if( _scanner != null )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" ); 
			_scannerConnected = true;
		}

		/**
		 * Only logs; the content Uri of the scanned file is not used.
		 */
		@Override
		public void onScanCompleted( String path, Uri uri ) 
		{
			Log.i( TAG, "scanner finished for file: " + path );
		}
		
	}

}
