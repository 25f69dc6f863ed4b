package com.alvolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.alvolin.flurryintegration.FlurryPlugin;
import com.alvolin.inapp.google.Plugin;
import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;

/** The host's part, once, printing what each call returns: no test. mvn test -Dtest=ExampleHost */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The device's part: the stand-in Market answers the Market's billing intent.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				null, new MarketBillingService(activity));

		FlurryPlugin flurry = new FlurryPlugin(activity);
		flurry.Init("example-key");
		flurry.LogEvent("level_started");
		flurry.SetUserId("player1");

		Plugin billing = new Plugin(activity);
		billing.SetPublicKey(Base64.encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), 0));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Status() = " + billing.Status());
		billing.BuyItem("sword");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("GetInventory(sword, 0) = " + billing.GetInventory("sword", 0));
		System.out.println("GetDeviceID() = " + billing.GetDeviceID());
		billing.Pause();
		billing.Resume();
		Thread.sleep(200); // lets the reload that Resume starts finish before Shutdown closes the database
		billing.Shutdown();
		System.out.println("Status() = " + billing.Status());
		flurry.Shutdown();
	}
}
