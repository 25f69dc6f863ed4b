/*
 * Declares seven named outcomes a billing request can report, as a plain enum with no numeric
 * codes.
 */
package com.alvolin.inapp.google;

public class Market
{
	public static enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
	}
}
