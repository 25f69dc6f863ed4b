/*
 * Under Robolectric, MarketBillingService answers the Market's bind intent. The main looper is
 * idled after start and after BuyItem, so the binding, the queued requests and the broadcasts are
 * delivered before results print.
 */
package com.alvolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvolin.flurryintegration.FlurryPlugin;
import com.alvolin.inapp.google.Consts;
import com.alvolin.inapp.google.Plugin;
import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/** The host's part, printing what each call returns; no test. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output to the console.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// bindService for exactly this intent connects to the given binder in process.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				null, new MarketBillingService(activity));
		FlurryPlugin flurry = new FlurryPlugin(activity);
		flurry.Init("example-key");
		flurry.SetUserId("player1");
		flurry.LogEvent("level_started");
		Plugin billing = new Plugin(activity);
		billing.SetPublicKey("the host's Base64 public key from the Market");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Status " + billing.Status());
		billing.BuyItem("sword");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("GetInventory " + billing.GetInventory("sword", 0) + ", GetDeviceID " + billing.GetDeviceID());
		billing.Pause();
		billing.Resume();
		// Gives the reload after Resume time to finish; PluginTest polls for the same reload.
		Thread.sleep(200);
		billing.Shutdown();
		System.out.println("Status " + billing.Status());
		flurry.Shutdown();
	}
}
