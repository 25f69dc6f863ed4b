package com.alvolin.inapp.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.provider.Settings;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> requests = new ArrayList<>();
	private int billingSupportedAnswer;

	/** Binds the stand-in Market, noting what it is asked, and starts the plug-in as a host does. */
	private Plugin start()
	{
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE), null,
				new MarketBillingService(activity)
				{
					@Override
					public Bundle sendBillingRequest(Bundle request)
					{
						requests.add(request.getString("BILLING_REQUEST"));
						Bundle response = super.sendBillingRequest(request);
						response.putInt("RESPONSE_CODE", billingSupportedAnswer);
						return response;
					}
				});
		Plugin plugin = new Plugin(activity);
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
		plugin.SetPublicKey(Base64.encodeToString(key.getPublic().getEncoded(), 0));
		return key;
	}

	/** Plays the Market's part: a paid purchase of a sword, signed by signer. */
	private void marketSendsPurchase(KeyPair signer) throws Exception
	{
		String data = "{\"orders\":[{\"orderId\":\"" + System.nanoTime()
				+ "\",\"productId\":\"sword\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data.getBytes());
		activity.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).putExtra("inapp_signed_data", data)
				.putExtra("inapp_signature", Base64.encodeToString(signature.sign(), 0)));
		idle();
	}

	/** Waits for the swords that the plug-in reloads off the main thread. */
	private static int reloadedSwords(Plugin plugin) throws InterruptedException
	{
		for (int i = 0; i < 100 && plugin.GetInventory("sword", -1) == -1; i++)
			Thread.sleep(20);
		return plugin.GetInventory("sword", -1);
	}

	@Test
	public void startIsReadyWithTheMarketBound()
	{
		assertEquals("ready", start().Status());
		assertTrue(requests.contains("CHECK_BILLING_SUPPORTED"));
	}

	@Test
	public void unsupportedWhenTheMarketRefusesBillingOrCannotBeBound()
	{
		billingSupportedAnswer = Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
		assertEquals("unsupported", start().Status());

		shadowOf(activity.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		Plugin plugin = new Plugin(activity);
		assertEquals("unsupported", plugin.Status());
		Plugin.mStatus = Plugin.Status.ready;
		plugin.BuyItem("sword");
		assertEquals("unsupported", plugin.Status());
	}

	@Test
	public void firstStartRestoresAndStoresTheFlagSoTheNextStartSkipsIt()
	{
		start().Shutdown();
		assertTrue(requests.contains("RESTORE_TRANSACTIONS"));
		assertTrue(activity.getPreferences(0).getBoolean("db_initialized", false));
		requests.clear();
		start();
		assertFalse(requests.contains("RESTORE_TRANSACTIONS"));
	}

	@Test
	public void buyItemOpensTheBuyPageAndTheUnpaidAnswerCreditsNothing()
	{
		Plugin plugin = start();
		plugin.BuyItem("sword");
		idle();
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
		marketSendsPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair());
		assertEquals(2, plugin.GetInventory("sword", -1));
		plugin.Shutdown();
		assertEquals(2, reloadedSwords(start()));
	}

	@Test
	public void pauseStopsCallbacksAndResumeReloadsWhatCameMeanwhile() throws Exception
	{
		Plugin plugin = start();
		KeyPair key = givenKey(plugin);
		plugin.Pause();
		marketSendsPurchase(key);
		assertTrue(ShadowLog.getLogsForTag("sword").isEmpty());
		plugin.Resume();
		assertEquals(1, reloadedSwords(plugin));
	}

	@Test
	public void shutdownTwiceShutsOnce()
	{
		Plugin plugin = start();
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
		assertTrue(plugin.GetDeviceID().matches("_\\d{13}"));
	}
}
