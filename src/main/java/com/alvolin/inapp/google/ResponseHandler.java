/*
 * Routes BillingService's results to one static PurchaseObserver slot. Billing checks, buy pages
 * and response codes are dropped while no observer is registered. Signed purchase data is written
 * to PurchaseDatabase before any callback, so orders that arrive meanwhile stay stored for a later
 * reload.
 */
package com.alvolin.inapp.google;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import org.json.*;

/** Hands the billing service's answers to the registered observer; with none, purchases are only stored. */
public class ResponseHandler
{
	private static PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the slot, whatever observer is passed.
	 */
	public static void unregister(PurchaseObserver observer)
	{
		sPurchaseObserver = null;
	}

	static void checkBillingSupportedResponse(boolean supported)
	{
		if (sPurchaseObserver != null)
			sPurchaseObserver.onBillingSupported(supported);
	}

	static void buyPageIntentResponse(PendingIntent pendingIntent)
	{
		if (sPurchaseObserver != null && pendingIntent != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent);
	}

	static void responseCodeReceived(BillingService.BillingRequest request, Consts.ResponseCode responseCode)
	{
		if (sPurchaseObserver == null)
			return;
		// A null request (an unknown id) or a plain billing check matches neither branch and is
		// ignored.
		if (request instanceof BillingService.RequestPurchase)
			sPurchaseObserver.onRequestPurchaseResponse((BillingService.RequestPurchase) request, responseCode);
		else if (request instanceof BillingService.RestoreTransactions)
			sPurchaseObserver.onRestoreTransactionsResponse((BillingService.RestoreTransactions) request, responseCode);
	}

	static void purchaseResponse(Context context, String signedData)
	{
		PurchaseDatabase db = new PurchaseDatabase(context);
		try
		{
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				// purchaseState is a PurchaseState ordinal. The quantity passed on is the
				// product's count of PURCHASED orders after this one, so two new paid sword orders
				// in one message report 1, then 2.
				Consts.PurchaseState state = Consts.PurchaseState.values()[order.getInt("purchaseState")];
				String productId = order.getString("productId");
				int quantity = db.updatePurchase(order.getString("orderId"), productId, state);
				if (sPurchaseObserver != null)
					sPurchaseObserver.onPurchaseStateChange(state, productId, quantity, order.getLong("purchaseTime"),
							order.optString("developerPayload", null));
			}
		}
		catch (JSONException e)
		{
			// Parsing stops at the failing order, and the orders before it are already stored.
			Log.e("ResponseHandler", "Bad signed data", e);
		}
		db.close();
	}
}
