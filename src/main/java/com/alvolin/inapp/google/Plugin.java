package com.alvolin.inapp.google;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

public class Plugin 
{
	private static final String TAG = "InAppPluginGoogle";	
	
	/** The activity owning the plugin */
	static Activity mActivity;
	
	/**
	 * Static, so every instance shares it. The constructor sets ready or unsupported, and only
	 * Shutdown sets shut.
	 */
	public static Status mStatus = Status.initialising;
	
	/**
	 * Defines the status of the plugin
	 */
	public static enum Status
	{
		initialising,
		ready,
		unsupported,
		shut
	}

	/** 
	 * List of owned items. Populated during startup and kept in sync during 
	 * calls to PluginPurchaseObserver.onPurchaseStateChange
	 */
	private HashMap<String, Integer> mOwnedItems = new HashMap<String, Integer>();

	private String mItemName;
	private String mSku;
	
	/** Helper object to support google billing services and api */
	private BillingService mBillingService;
	/** Helper object to communicate with google billing */
	private PluginPurchaseObserver mPluginPurchaseObserver;
	/** Helper object to support local database */
	private PurchaseDatabase mPurchaseDatabase;
	
	public Plugin(Activity activity) 
	{
		mActivity = activity;
		mPluginPurchaseObserver = new PluginPurchaseObserver();
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);
		
		mPurchaseDatabase = new PurchaseDatabase(mActivity);
		
		// Registered before the billing check so that responses routed through ResponseHandler
		// already have an observer to reach.
		ResponseHandler.register(mPluginPurchaseObserver);
		if (!mBillingService.checkBillingSupported())
		{
			mStatus = Status.unsupported;
		}
		else
		{
			mStatus = Status.ready;
		}
		
		// Runs whatever the status is. A restore is asked for on every start until a successful
		// restore stores the flag.
		restoreDatabase();
		initializeOwnedItems();
	}
	
	public void SetPublicKey(String key)
	{
		Security.publicKey = key;
	}
	
	public void Resume()
	{
		ResponseHandler.register(mPluginPurchaseObserver);
		// Reloaded rows are merged into the map without clearing it, so entries already held stay.
		initializeOwnedItems();
	}
	
	public void Pause()
	{
		ResponseHandler.unregister(mPluginPurchaseObserver);
	}

	
	public void Shutdown()
	{
		// A second call does nothing once the status is shut.
		if (mStatus != Status.shut)
		{
			ResponseHandler.unregister(mPluginPurchaseObserver);
			mPurchaseDatabase.close();
			mBillingService.unbind();
			mStatus = Status.shut;
		}
	}
	
	/**
	 * If the database has not been initialized, asks the billing
	 * service to restore transactions.
	 */
	private void restoreDatabase() {
		// getPreferences is per activity, so the flag is stored under this activity only.
		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			Log.i(TAG, "Database uninitialised; starting it...");
			mBillingService.restoreTransactions();
		} else {
			Log.i(TAG, "Database initialised; skipping restore...");			
		}
	}

	private class PluginPurchaseObserver extends PurchaseObserver 
	{		
        public PluginPurchaseObserver() 
        {
            super(mActivity);
        }
		@Override
        public void onBillingSupported(boolean supported) {
            if (supported) 
            {
            	restoreDatabase();
            	// restoreDatabase checks the stored flag itself, so a restore that already
            	// finished is not repeated.
            	mStatus = Status.ready;
            }
            else 
            {
            	mStatus = Status.unsupported;
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) 
        {
            if (developerPayload == null) 
            {
                logProductActivity(itemId, purchaseState.toString());
            } 
            else 
            {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            
            // The last reported quantity for an item replaces any earlier one, whatever its
            // purchase state.
            mOwnedItems.put(itemId, quantity);
        }

        private void logProductActivity(String item, String activity) 
        {
        	Log.i(item, activity);
        }

        /**
         * Called with the response code for a purchase request; logs the
         * outcome. Purchase state changes arrive in onPurchaseStateChange.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) 
        { 
            if (responseCode == Consts.ResponseCode.RESULT_OK) 
            {
            	logProductActivity(request.mProductId, "sending purchase request");
            } 
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) 
            {
            	logProductActivity(request.mProductId, "dismissed purchase dialog");
            } 
            else 
            {
            	logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) 
        {
            // Only RESULT_OK records the flag. Any other code leaves it false, so the next
            // restoreDatabase asks again.
            if (responseCode == Consts.ResponseCode.RESULT_OK) 
            {
            	
                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } 
        }
		
	}
	
	private static final String DB_INITIALIZED = "db_initialized";
	
	private void initializeOwnedItems() 
	{
        // The database read runs off the caller's thread. Until it finishes, GetInventory may
        // return the default.
        new Thread(new Runnable() 
        {
            public void run() 
            {
                doInitializeOwnedItems();
            }
        }).start();
    }

    private void doInitializeOwnedItems() 
    {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor leaves the owned items unchanged.
        if (cursor == null) 
        {
            return;
        }
 
        // Rows are gathered locally and merged with one putAll after the cursor is closed.
        HashMap<String, Integer> ownedItems = new HashMap<String, Integer>();
        try {
            // Throws IllegalArgumentException if either column is absent. The finally block still
            // closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            int productQuantityCol = cursor.getColumnIndexOrThrow("quantity");

            while (cursor.moveToNext()) 
            {
                String productId = cursor.getString(productIdCol);
                int quantity = cursor.getInt(productQuantityCol);
                ownedItems.put(productId, quantity);
            }
        } finally {
            cursor.close();
        }

        mOwnedItems.putAll(ownedItems);
    }

    /**
     * Requests a purchase; marks billing as unsupported if the request
     * could not be sent.
     * @param name
     */
    public void BuyItem(String name)
    {
    	// The developer payload is an empty string, not null.
    	if (!mBillingService.requestPurchase(name, ""))
		{
    		mStatus = Status.unsupported;
		}
    }
    
	/**
	 * Returns defaultReturn unless the status is ready and the item has an entry. A stored 0 is
	 * returned as 0.
	 */
	public int GetInventory(String name, int defaultReturn)
	{
		if (mStatus == Status.ready)
		{
			// We do have access to google billing services: check if we own the item
			Integer item = mOwnedItems.get(name);
		    if (item != null)
		    {
		    	defaultReturn = item;
		    }			
		}		
	    return defaultReturn;
	}
	
	public String Status()
	{
		// Gives the constant's name, for example "ready".
		return mStatus.name();
	}
	
	
    /**
     * Returns the Android ID, or a substitute built from device build
     * properties when it is null. Substitutes can be equal across devices.
     * @return id related to device
     */
    public String GetDeviceID() {
    	String dev = Settings.System.getString(mActivity.getContentResolver(), "android_id"); 

    	// Each of the 13 build fields adds one digit, its length mod 10. A 12-character BOARD adds
    	// 2, so the substitute is "_" plus 13 digits.
    	String deviceId;
    	//If Android id is null, give it substitute id based on device information
    	if (dev == null)
    	{
	        //Android id == null, calculate substitute
	        deviceId = "_" +
	                (Build.BOARD.length()%10) + (Build.BRAND.length()%10) +
	                (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) +
	                (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) +
	                (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) +
		            (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) +
		            (Build.TAGS.length()%10) + (Build.TYPE.length()%10) +
		            (Build.USER.length()%10); //13 digits
    	}
    	else
    		deviceId = dev;
    	
    	return deviceId;
    }
	
}
