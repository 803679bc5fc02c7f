package com.ixsafen;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Receives the alarm set by EtceteraPlugin.scheduleNotification. The notification data goes to
 * Unity when the app is in the foreground, otherwise a notification is posted whose tap opens the
 * scheduling activity with the extra "notificationData".
 */
public class AlarmManagerReceiver extends BroadcastReceiver
{
	private static final String CHANNEL_ID = "etcetera_notifications";


	@Override
	public void onReceive( Context context, Intent intent )
	{
		String extraData = intent.getStringExtra( "extraData" );
		// without Unity's activity no plugin is made here: the first instance() of a process is Unity's
		if( UnityPlayer.currentActivity != null && EtceteraPlugin.instance().receivedNotification( extraData ) )
			return;

		Log.i( EtceteraPlugin.TAG, "app is not in the foreground. posting the notification" );
		int requestCode = intent.getIntExtra( "requestCode", 0 );
		NotificationManager nmgr = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

		// a tap opens the activity that scheduled the notification; checkForNotifications reads the data
		Intent tapIntent = new Intent();
		tapIntent.setClassName( context, intent.getStringExtra( "contextClassName" ) );
		tapIntent.putExtra( "notificationData", extraData );
		tapIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | ( Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0 );
		PendingIntent contentIntent = PendingIntent.getActivity( context, requestCode, tapIntent, flags );

		Notification.Builder builder = newBuilder( context, nmgr );
		builder.setContentTitle( intent.getStringExtra( "title" ) )
			.setContentText( intent.getStringExtra( "subtitle" ) )
			.setTicker( intent.getStringExtra( "tickerText" ) )
			.setSmallIcon( drawableId( context, intent.getStringExtra( "smallIcon" ) ) )
			.setContentIntent( contentIntent )
			.setAutoCancel( true );

		Bitmap largeIcon = BitmapFactory.decodeResource( context.getResources(), drawableId( context, intent.getStringExtra( "largeIcon" ) ) );
		if( largeIcon != null )
			builder.setLargeIcon( largeIcon );

		if( intent.hasExtra( "color" ) && Build.VERSION.SDK_INT >= 21 )
			builder.setColor( intent.getIntExtra( "color", 0 ) );

		if( intent.hasExtra( "groupKey" ) )
			builder.setGroup( intent.getStringExtra( "groupKey" ) );
		builder.setGroupSummary( intent.getBooleanExtra( "isGroupSummary", false ) );

		int defaults = 0;
		if( intent.getIntExtra( "sound", 0 ) == 1 )
		{
			String soundUri = intent.getStringExtra( "soundUri" );
			if( soundUri != null && soundUri.length() > 0 )
				builder.setSound( Uri.parse( soundUri ) );
			else
				defaults |= Notification.DEFAULT_SOUND;
		}

		if( intent.getIntExtra( "vibrate", 0 ) == 1 )
			defaults |= Notification.DEFAULT_VIBRATE;
		builder.setDefaults( defaults );

		if( intent.hasExtra( "cancelsNotificationId" ) )
			nmgr.cancel( intent.getIntExtra( "cancelsNotificationId", 0 ) );

		nmgr.notify( requestCode, builder.build() );
	}


	@TargetApi( 26 )
	@SuppressWarnings( "deprecation" )
	private Notification.Builder newBuilder( Context context, NotificationManager nmgr )
	{
		if( Build.VERSION.SDK_INT < 26 )
			return new Notification.Builder( context );

		nmgr.createNotificationChannel( new NotificationChannel( CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT ) );
		return new Notification.Builder( context, CHANNEL_ID );
	}


	// a drawable of the app by name, the app icon when there is none by that name
	private int drawableId( Context context, String name )
	{
		int id = 0;
		if( name != null && name.length() > 0 )
			id = context.getResources().getIdentifier( name, "drawable", context.getPackageName() );

		return id != 0 ? id : context.getApplicationInfo().icon;
	}

}
