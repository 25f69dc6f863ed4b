/*
 * Talks to the Market's billing service: setContext registers this object for the Market's two
 * broadcasts and binds the service, and the check, purchase and restore calls build request
 * Bundles that run sends synchronously. Requests made before onServiceConnected wait in
 * mPendingRequests. Each sent purchase or restore is kept under its REQUEST_ID until onReceive
 * matches the RESPONSE_CODE broadcast, and signed purchase broadcasts are verified first; every
 * answer leaves through ResponseHandler's static methods.
 */
package com.alvolin.inapp.google;

import android.app.PendingIntent;
import android.content.*;
import android.os.*;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.LinkedList;

/** Binds the Market's billing service, sends it requests and hands its answers to ResponseHandler. */
public class BillingService extends BroadcastReceiver implements ServiceConnection
{
	private Context mContext;
	private boolean mBound;
	private IMarketBillingService mService;
	/**
	 * Filled only while mService is null, and drained first in, first out by onServiceConnected.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<>();
	/** Sent requests by REQUEST_ID, until the Market's RESPONSE_CODE broadcast. */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<>();

	/**
	 * The Bundle is what the service receives, and its BILLING_REQUEST names the method. A plain
	 * instance, not a subclass, is how run recognises a billing-supported check.
	 */
	public static class BillingRequest
	{
		final Bundle mRequest = new Bundle();

		BillingRequest(String method)
		{
			mRequest.putString("BILLING_REQUEST", method);
		}
	}

	public static class RequestPurchase extends BillingRequest
	{
		public final String mProductId;

		RequestPurchase(String productId, String developerPayload)
		{
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mRequest.putString("ITEM_ID", productId);
			mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
	}

	public static class RestoreTransactions extends BillingRequest
	{
		RestoreTransactions()
		{
			super("RESTORE_TRANSACTIONS");
		}
	}

	/**
	 * Must run before any other call, since unbind and onReceive use mContext. mBound is false
	 * when the Market can't be bound, and then onServiceConnected never comes and queued requests
	 * are never sent.
	 */
	public void setContext(Context context)
	{
		mContext = context;
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		context.registerReceiver(this, filter);
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		mBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public boolean checkBillingSupported()
	{
		return run(new BillingRequest("CHECK_BILLING_SUPPORTED"));
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return run(new RequestPurchase(productId, developerPayload));
	}

	public boolean restoreTransactions()
	{
		return run(new RestoreTransactions());
	}

	/** Sends the request, or keeps it until the binding. */
	private boolean run(BillingRequest request)
	{
		// Before the binding, the request is queued and the result only says whether a binding is
		// under way, for example false after bindService failed.
		if (mService == null)
		{
			mPendingRequests.add(request);
			return mBound;
		}
		try
		{
			Bundle response = mService.sendBillingRequest(request.mRequest);
			// Exact class test: RequestPurchase and RestoreTransactions are subclasses, so they
			// take the other branch.
			if (request.getClass() == BillingRequest.class)
				ResponseHandler.checkBillingSupportedResponse(response.getInt("RESPONSE_CODE") == Consts.ResponseCode.RESULT_OK.ordinal());
			else
			{
				// This must be recorded before onReceive handles the matching broadcast; an id it
				// can't find gives null, and ResponseHandler drops that answer. A restore has no
				// PURCHASE_INTENT, so null goes on and is ignored there.
				mSentRequests.put(response.getLong("REQUEST_ID"), request);
				ResponseHandler.buyPageIntentResponse((PendingIntent) response.getParcelable("PURCHASE_INTENT"));
			}
			return true;
		}
		catch (RemoteException e)
		{
			// The request is not kept or retried, so one taken from the queue is not sent again.
			return false;
		}
	}

	public void unbind()
	{
		mContext.unregisterReceiver(this);
		mContext.unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mService = IMarketBillingService.Stub.asInterface(service);
		// If asInterface gives null, the queue stays as it is; otherwise each request goes through
		// run, which now sends it.
		while (mService != null && !mPendingRequests.isEmpty())
			run(mPendingRequests.remove());
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		mService = null;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction()))
		{
			// A missing code counts as RESULT_ERROR, and a missing request_id as -1, which matches
			// no sent request. The remove means each id is answered once.
			int code = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
			ResponseHandler.responseCodeReceived(mSentRequests.remove(intent.getLongExtra("request_id", -1)),
					Consts.ResponseCode.values()[code]);
			return;
		}
		// Any other action is PURCHASE_STATE_CHANGED, the only other one registered in setContext.
		// Data whose signature fails Security.verify is dropped without notice.
		String signedData = intent.getStringExtra("inapp_signed_data");
		if (Security.verify(signedData, intent.getStringExtra("inapp_signature")))
			ResponseHandler.purchaseResponse(mContext, signedData);
	}
}
