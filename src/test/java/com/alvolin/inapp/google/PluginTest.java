/*
 * Tests the billing Plugin end to end under Robolectric. MarketBillingService answers the bind,
 * the test signs and broadcasts purchase data itself, and results are read back through Plugin's
 * public calls and log lines.
 */
package com.alvolin.inapp.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.security.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Binds the stand-in Market and starts the plug-in as a host does. */
	private Plugin start()
	{
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE), null,
				new MarketBillingService(activity));
		Plugin plugin = new Plugin(activity);
		// Idling delivers the binding and the requests queued before it.
		idle();
		return plugin;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static KeyPair givenKey(Plugin plugin) throws Exception
	{
		KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Flag 0 is Base64.DEFAULT, the encoding Security.verify decodes.
		plugin.SetPublicKey(Base64.encodeToString(key.getPublic().getEncoded(), 0));
		return key;
	}

	/** Plays the Market's part in a paid purchase. */
	private void marketSendsPurchase(KeyPair signer) throws Exception
	{
		// nanoTime makes each call a new order, so repeated purchases add up instead of replacing
		// one row. purchaseState 0 is the PURCHASED ordinal.
		String data = "{\"orders\":[{\"orderId\":\"" + System.nanoTime()
				+ "\",\"productId\":\"sword\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		// Signed the way Security.verify checks, with SHA1withRSA.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data.getBytes());
		activity.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra("inapp_signed_data", data)
				.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), 0)));
		idle();
	}

	private static int reloadedSwords(Plugin plugin) throws InterruptedException
	{
		// Waits up to 100 times 20 ms, that is 2 s, while GetInventory still returns the default
		// -1.
		for (int i = 0; i < 100 && plugin.GetInventory("sword", -1) == -1; i++)
			Thread.sleep(20);
		return plugin.GetInventory("sword", -1);
	}

	@Test
	public void startIsUnsupportedWhenTheMarketCannotBeBound()
	{
		shadowOf(activity.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		Plugin plugin = new Plugin(activity);
		assertEquals("unsupported", plugin.Status());
		// The status is forced to ready to show that BuyItem itself sets unsupported again.
		Plugin.mStatus = Plugin.Status.ready;
		plugin.BuyItem("sword");
		assertEquals("unsupported", plugin.Status());
	}

	@Test
	public void firstStartRestoresAndStoresTheFlagSoTheNextStartSkipsIt()
	{
		start().Shutdown();
		// getPreferences(0) gives the activity's private preferences, where the first start
		// records that the restore was done.
		assertTrue(activity.getPreferences(0).getBoolean("db_initialized", false));
		ShadowLog.clear();
		start();
		assertEquals("Database initialised; skipping restore...", ShadowLog.getLogsForTag("InAppPluginGoogle").get(0).msg);
	}

	@Test
	public void buyItemOpensTheBuyPageAndTheUnpaidAnswerCreditsNothing()
	{
		Plugin plugin = start();
		plugin.BuyItem("sword");
		idle();
		// The PURCHASE_INTENT is started against this activity. The purchase's response code is
		// logged under the product id, and no order is stored.
		assertEquals("com.android.vending.billing.BUY", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("dismissed purchase dialog", ShadowLog.getLogsForTag("sword").get(0).msg);
		assertEquals(-1, plugin.GetInventory("sword", -1));
	}

	@Test
	public void onlyPurchasesSignedWithThePublicKeyAreCreditedAndKept() throws Exception
	{
		Plugin plugin = start();
		KeyPair key = givenKey(plugin);
		marketSendsPurchase(key);
		marketSendsPurchase(key);
		// Signed with another key, this third purchase fails verification and is not counted.
		marketSendsPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		assertEquals(2, plugin.GetInventory("sword", -1));
		plugin.Shutdown();
		// A new start must reload the two orders from the database.
		assertEquals(2, reloadedSwords(start()));
	}

	@Test
	public void pauseStopsCallbacksAndResumeReloadsWhatCameMeanwhile() throws Exception
	{
		Plugin plugin = start();
		KeyPair key = givenKey(plugin);
		plugin.Pause();
		marketSendsPurchase(key);
		// No callback runs while paused, so the count of 1 after Resume can only come from the
		// stored order.
		assertTrue(ShadowLog.getLogsForTag("sword").isEmpty());
		plugin.Resume();
		assertEquals(1, reloadedSwords(plugin));
	}

	@Test
	public void startIsReadyAndShutdownTwiceShutsOnce()
	{
		Plugin plugin = start();
		assertEquals("ready", plugin.Status());
		plugin.Shutdown();
		plugin.Shutdown();
		assertEquals("shut", plugin.Status());
	}

	@Test
	public void deviceIdIsTheAndroidIdOrASubstitute()
	{
		Plugin plugin = start();
		Settings.System.putString(activity.getContentResolver(), "android_id", "abc");
		assertEquals("abc", plugin.GetDeviceID());
		Settings.System.putString(activity.getContentResolver(), "android_id", null);
		// With no android_id, the id is an underscore followed by 13 digits.
		assertTrue(plugin.GetDeviceID().matches("_\\d{13}"));
	}
}
