/*
 * Ties a licence to this device. The device code is the SHA-256 hex text of Utilities'
 * getMacAddress result. save replaces every LICENSE row with that code, and isValid counts the
 * rows that match it. Each call opens and closes the app database itself and needs the LICENSE
 * table to exist already.
 */
package com.dralator.fikrfree;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralator.fikrfree.encrypt.Crypt;

/**
 * The licence kept in the LICENSE table: valid only when it holds this device's code.
 */
public class License {
	private Context context;

	public License(Context context) {
		this.context = context;
	}

	private String deviceCode() {
		// Prefixing "" turns a null address into the text "null", so the hash input is never null.
		return new Crypt().encrypt("" + new Utilities(context).getMacAddress());
	}

	public void save() {
		SQLiteDatabase db = context.openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		// Deleting before inserting leaves exactly one row, so a new save replaces any earlier
		// code.
		db.execSQL("DELETE FROM LICENSE;");
		db.execSQL("INSERT INTO LICENSE(CODE) VALUES(?);", new Object[] { deviceCode() });
		db.close();
	}

	public boolean isValid() {
		SQLiteDatabase db = context.openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT COUNT(CODE) FROM LICENSE WHERE CODE = ?",
				new String[] { deviceCode() });
		// COUNT always returns one row, so valid means at least one stored code equals this
		// device's code.
		boolean valid = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		db.close();
		return valid;
	}
}
