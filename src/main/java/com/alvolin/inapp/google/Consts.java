/*
 * Holds the billing protocol's intent actions and package name, which BillingService uses to bind
 * and to filter broadcasts, and the purchase states.
 */
package com.alvolin.inapp.google;

/** Names of the Market's in-app billing protocol (version 2). ResponseCode is Market's. */
public class Consts extends Market
{
	/**
	 * Ordinals are wire and database values: the Market's purchaseState indexes values(), so the
	 * order must stay as it is.
	 */
	public static enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED,
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
}
