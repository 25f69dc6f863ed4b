package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/** Stand-in for the Market's billing interface, which can't be had here: in process only. */
public interface IMarketBillingService
{
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService
	{
		public static IMarketBillingService asInterface(IBinder binder)
		{
			// This stub only casts, whereas AIDL's asInterface wraps a remote binder in a proxy.
			return (IMarketBillingService) binder;
		}
	}
}
