/*
 * Checks FlurryPlugin's calls through the log lines that FlurryAgent writes.
 */
package com.alvolin.flurryintegration;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryPluginTest
{
	private final FlurryPlugin plugin = new FlurryPlugin(Robolectric.buildActivity(Activity.class).get());

	@Test
	public void aSessionRunsFromInitToShutdownWithEventsAndTheUserId()
	{
		plugin.Init("key");
		plugin.SetUserId("ann");
		plugin.LogEvent("won");
		plugin.Shutdown();
		// Index 2 is the third line, after session start and user id. Robolectric clears ShadowLog
		// between tests, so counting starts with this test.
		assertEquals("event won by ann in session key", ShadowLog.getLogsForTag("FlurryAgent").get(2).msg);
		assertEquals("session ended with key key", ShadowLog.getLogsForTag("FlurryAgent").get(3).msg);
	}

	@Test
	public void aNullKeyOrActivityReachesNothing()
	{
		// A null key, or a plug-in with no activity, must reach no FlurryAgent method at all.
		plugin.Init(null);
		FlurryPlugin detached = new FlurryPlugin(null);
		detached.Init("key");
		detached.LogEvent("won");
		detached.SetUserId("ann");
		detached.Shutdown();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
	}
}
