package com.ixsafen;

import android.app.Fragment;

/**
 * Headless fragment that EtceteraPlugin adds to Unity's activity. It passes the activity's
 * lifecycle to the plugin's static hooks, so the host needs no extra code for them.
 */
public class EtceteraFragment extends Fragment
{
	@Override
	public void onStart()
	{
		super.onStart();
		EtceteraPlugin.onStart();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		EtceteraPlugin.onResume();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		EtceteraPlugin.onPause();
	}


	@Override
	public void onStop()
	{
		super.onStop();
		EtceteraPlugin.onStop();
	}

}
