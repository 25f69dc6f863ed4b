package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for the Market's billing service, which can't be had here: every purchase is unpaid. */
public class MarketBillingService extends IMarketBillingService.Stub
{
	private final Context mContext;
	private long mNextRequestId = 1;

	public MarketBillingService(Context context)
	{
		mContext = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		String method = request.getString("BILLING_REQUEST");
		if (method.equals("CHECK_BILLING_SUPPORTED"))
			return response;
		long requestId = mNextRequestId++;
		response.putLong("REQUEST_ID", requestId);
		boolean purchase = method.equals("REQUEST_PURCHASE");
		if (purchase)
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
					new Intent("com.android.vending.billing.BUY"), PendingIntent.FLAG_IMMUTABLE));
		// Unlike the Market, this stub answers at once and never sends PURCHASE_STATE_CHANGED, so
		// no order is ever stored.
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", purchase ? 1 : 0));
		return response;
	}
}
