/*
 * Keeps charge reports in one SQLite table of pluginx.db, so they outlast the process until the
 * server accepts them. saveCharge2Database inserts a ChargeBean's fields as columns.
 * findChargeFirst reads back the row with the smallest numeric id as a map keyed by column name.
 * PluginService.handlerCharge4Database pairs addChargeCount with deleteChargeById, so a row is
 * dropped once its failed sends reach the limit.
 */
package com.telrodor.pluginx.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrodor.pluginx.dom.ChargeBean;

import java.util.HashMap;
import java.util.Map;

/**
 * The charges not yet taken by the server; count is the number of failed sends.
 */
public class ChargeDao extends SQLiteOpenHelper {
	private static final String TABLE = "charge";

	public ChargeDao(Context context) {
		super(context, "pluginx.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when pluginx.db is first created. No insert sets count, so every new row
		// starts at 0.
		db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, orderId TEXT, orderCode TEXT, "
				+ "tradeId TEXT, returnCode INTEGER, extendParam TEXT, chargeTime TEXT, "
				+ "count INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void saveCharge2Database(ChargeBean chargeBean) {
		ContentValues values = new ContentValues();
		values.put("id", chargeBean.getId());
		values.put("orderId", chargeBean.getOrderId());
		values.put("orderCode", chargeBean.getOrderCode());
		values.put("tradeId", chargeBean.getTradeId());
		values.put("returnCode", chargeBean.getReturnCode());
		values.put("extendParam", chargeBean.getExtendParam());
		values.put("chargeTime", chargeBean.getChargeTime());
		// count is never put, so it takes its default of 0. On a duplicate id, insert returns -1
		// rather than throwing, and the first row stays.
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void deleteChargeById(String id) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
	}

	/**
	 * The oldest charge (ids are the time in ms), an empty map when there is none.
	 */
	public Map<String, Object> findChargeFirst() {
		Map<String, Object> chargeMap = new HashMap<>();
		// The CAST sorts numerically, so id 999 comes before 1000, which a text sort would
		// reverse. The limit of "1" keeps only that row.
		try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null,
				"CAST(id AS INTEGER)", "1")) {
			if (cursor.moveToFirst()) {
				for (String column : cursor.getColumnNames()) {
					int index = cursor.getColumnIndex(column);
					// Null columns are kept as keys with null values, so a charge without
					// extendParam still has that key in the map.
					if (cursor.isNull(index)) {
						chargeMap.put(column, null);
					} else if ("returnCode".equals(column) || "count".equals(column)) {
						chargeMap.put(column, cursor.getInt(index));
					} else {
						chargeMap.put(column, cursor.getString(index));
					}
				}
			}
		}
		return chargeMap;
	}

	/**
	 * Raises the charge's count of failed sends and returns the new count.
	 */
	public int addChargeCount(String id) {
		SQLiteDatabase db = getWritableDatabase();
		// When no row has this id, the update changes nothing and the query finds no row, so 0 is
		// returned.
		db.execSQL("UPDATE " + TABLE + " SET count = count + 1 WHERE id = ?", new Object[]{id});
		try (Cursor cursor = db.rawQuery("SELECT count FROM " + TABLE + " WHERE id = ?", new String[]{id})) {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
	}
}
