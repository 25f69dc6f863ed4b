package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Flurry analytics service, which can't be had here: it logs each call. */
public final class FlurryAgent
{
	private static String sSessionKey;
	private static String sUserId;

	/**
	 * This stub ignores the context and sends nothing to Flurry, unlike the real agent.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		sSessionKey = apiKey;
		Log.i("FlurryAgent", "session started with key " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i("FlurryAgent", "session ended with key " + sSessionKey);
		sSessionKey = null;
	}

	public static void logEvent(String eventId)
	{
		Log.i("FlurryAgent", "event " + eventId + " by " + sUserId + " in session " + sSessionKey);
	}

	public static void setUserId(String userId)
	{
		sUserId = userId;
		Log.i("FlurryAgent", "user id " + userId);
	}
}
