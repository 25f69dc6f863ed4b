/*
 * Base for whatever receives billing results: ResponseHandler calls the abstract callbacks while
 * this object is registered, and opens the Market's buy page through the activity given at
 * construction.
 */
package com.alvolin.inapp.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

/** Gets the billing service's answers through ResponseHandler while registered there. */
public abstract class PurchaseObserver
{
	private final Activity mActivity;

	public PurchaseObserver(Activity activity)
	{
		mActivity = activity;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent)
	{
		try
		{
			// The empty Intent adds nothing to the sender's own intent. A failure to start is only
			// logged, so no callback reports it.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			Log.e("PurchaseObserver", "Buy page not started", e);
		}
	}
}
