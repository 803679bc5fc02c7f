package com.ixsafen;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class EtceteraPluginBase
{
	public static final String TAG = "EtceteraPlugin";

	// every message of the plugin goes to this game object of the Unity scene
	private static final String MANAGER_NAME = "EtceteraManager";

	private static EtceteraPlugin _instance;


	/**
	 * The entry point Unity calls. The one plugin of the process is made on the first call.
	 */
	public static synchronized EtceteraPlugin instance()
	{
		if( _instance == null )
			_instance = new EtceteraPlugin();

		return _instance;
	}


	// Unity's current activity, null when Unity is not running
	public Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	public void runOnUiThread( Runnable runnable )
	{
		getActivity().runOnUiThread( runnable );
	}


	public void sendUnityMessage( String method, String message )
	{
		UnityPlayer.UnitySendMessage( MANAGER_NAME, method, message );
	}


	public boolean isUnityLoaded()
	{
		return getActivity() != null;
	}

}
