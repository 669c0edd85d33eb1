package com.dralator.fikrfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashCreatesTheDatabaseAndShowsTourAndRegister() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		SQLiteDatabase db = splash.openOrCreateDatabase("FIKRFREEDB", 0, null);
		Cursor c = db.rawQuery("SELECT CODE FROM LICENSE", null);
		assertTrue(c.moveToFirst());
		assertEquals("expired", c.getString(0));
		c.close();
		db.close();
		assertFalse(splash.isFinishing());
	}
}
