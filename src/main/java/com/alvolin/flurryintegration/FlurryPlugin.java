/*
 * Forwards analytics calls to FlurryAgent through the stored activity's application. Init opens a
 * session, LogEvent and SetUserId pass their values on while an activity is held, and Shutdown
 * ends the session.
 */
package com.alvolin.flurryintegration;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Thin wrapper around the flurry API.
 */


public class FlurryPlugin
{
	Activity mActivity;
	
	public FlurryPlugin(Activity act) 
	{
		Log.d("FGCFlurry", "Created plugin");
		mActivity = act;
	}
	
	public void Init(String flurryKey)
	{
		// A null key or a null activity skips the session start silently, with no log line.
		if (flurryKey != null && mActivity != null)
		{
			Log.d("FGCFlurry", "Initialised with key");
			FlurryAgent.onStartSession(mActivity.getApplication(), flurryKey);
		}
	}
	
	public void LogEvent(String eventName)
	{
		if (mActivity != null)
		{
			Log.d("FGCFlurry", "Log event " + eventName);
			FlurryAgent.logEvent(eventName);
		}
	}
	
	public void SetUserId(String userId)
	{
		if (mActivity != null)
		{
			FlurryAgent.setUserId(userId);
		}
	}
	
	public void Shutdown()
	{
		if (mActivity != null)
		{
			Log.d("FGCFlurry", "Shutdown()");
			FlurryAgent.onEndSession(mActivity.getApplication());
		}
	}
}
