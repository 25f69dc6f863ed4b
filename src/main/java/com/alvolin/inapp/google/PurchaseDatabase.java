/*
 * Keeps one SQLite row per order with its product and last state, and counts the PURCHASED orders
 * per product for ResponseHandler and for the inventory cursor.
 */
package com.alvolin.inapp.google;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The purchases the Market reported: each order's last state. */
public class PurchaseDatabase extends SQLiteOpenHelper
{
	/**
	 * Passed as text because the query arguments are strings; the column's INTEGER affinity makes
	 * the comparison numeric.
	 */
	private static final String PURCHASED = String.valueOf(Consts.PurchaseState.PURCHASED.ordinal());

	public PurchaseDatabase(Context context)
	{
		super(context, "purchase.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, productId TEXT, state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/** Returns how many orders of the product are now PURCHASED. */
	public int updatePurchase(String orderId, String productId, Consts.PurchaseState state)
	{
		SQLiteDatabase db = getWritableDatabase();
		// orderId is the primary key, so a repeated order overwrites its state. With orders A and
		// B of a product PURCHASED, the count is 2; a later REFUNDED for A brings it to 1.
		db.execSQL("INSERT OR REPLACE INTO history VALUES (?, ?, ?)", new Object[] { orderId, productId, state.ordinal() });
		return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM history WHERE productId = ? AND state = ?",
				new String[] { productId, PURCHASED });
	}

	public Cursor queryAllPurchasedItems()
	{
		// _id is the product, as cursor adapters expect. SUM(state = ?) counts the PURCHASED rows,
		// so a product with only canceled or refunded orders shows 0.
		return getReadableDatabase().rawQuery(
				"SELECT productId AS _id, SUM(state = ?) AS quantity FROM history GROUP BY productId",
				new String[] { PURCHASED });
	}
}
