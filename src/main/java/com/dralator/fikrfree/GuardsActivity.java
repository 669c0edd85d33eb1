/*
 * Keeps a list of guard contacts in the GUARDS table of the private FIKRFREEDB SQLite database and
 * shows them in a ListView. On creation, createGuardList reads every row, decodes each stored PNG
 * blob into a Bitmap and fills the shared guardList behind a GuardListAdapter. The add menu item
 * checks the row count against Configuration.GUARD_COUNT and then opens the contact picker.
 * onActivityResult takes the picked contact's first phone row and finds a photo or a fallback
 * drawable, and addGuard writes a new row and appends to guardList. Each database helper opens and
 * closes its own connection.
 */
package com.dralator.fikrfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.db.Guard;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GuardsActivity extends SherlockActivity {

	private static final String TAG = "FikrFREE-GUARD";
	ListView guardListView;
	/**
	 * Backing list for every GuardListAdapter built here; createGuardList clears and refills it
	 * from the database, and addGuard appends to it.
	 */
	ArrayList<Guard> guardList = new ArrayList<Guard>();
	GuardListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Sherlock theme is set only below API 12, and before super.onCreate and
		// setContentView so the views are built with it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guards);
		getSupportActionBar().setTitle(R.string.guards_title);

		// Must follow setContentView, since createGuardList looks up R.id.guardsList in the
		// inflated layout.
		createGuardList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.guardmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only action_guard_add is handled; other items fall through, and the method still returns
		// true.
		switch (item.getItemId()) {
		case R.id.action_guard_add:

			EasyTracker easyTracker = EasyTracker.getInstance(this);

			// At the limit a "limited" event is sent and the picker is not opened.
			if (!canAddGuard()) {
				easyTracker.send(MapBuilder
						.createEvent("guards_action", "limited", "guard", null)
						.build());
				Toast.makeText(GuardsActivity.this, "Only 5 guards allowed.",
						Toast.LENGTH_LONG).show();
				break;
			}
			// Request code 1 is passed, but onActivityResult checks only resultCode.
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(i, 1);
			// Sent as soon as the picker launches, whether or not a contact is then chosen.
			easyTracker.send(MapBuilder
					.createEvent("guards_action", "added", "guard", null)
					.build());
			break;
		}
		return true;
	}

	private boolean canAddGuard() {
		boolean flag = false;
		SQLiteDatabase myDatabase = openOrCreateDatabase("FIKRFREEDB", MODE_PRIVATE, null);
		String query = "SELECT COUNT(ID) FROM GUARDS";

		Cursor cur = myDatabase.rawQuery(query, null);

		int count = 0;
		if (cur != null && cur.moveToFirst()) {
			count = cur.getInt(0);
		}
		cur.close();
		myDatabase.close();
		// Strictly less than: with a limit of 5, four rows allow one more guard and five block it.
		// An empty cursor leaves count at 0, which allows the add.
		if (count < Configuration.GUARD_COUNT) {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Any other result code, such as a cancelled pick, is ignored.
		if (resultCode == Activity.RESULT_OK) {
			try {
				Cursor cur = null;
				String id = null;
				Uri contactData = data.getData();
				cur = getContentResolver().query(contactData, null, null, null,
						null);
				// The picked URI yields one Contacts row, whose _ID selects the phone rows with a
				// matching CONTACT_ID.
				if (cur.moveToFirst()) {
					id = cur.getString(cur
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String name = null;
					String number = null;
					Cursor phones = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { id }, null);
					// The break makes this run at most once, so only the first phone row is read;
					// a contact without phone rows leaves number null and reaches the toast
					// branch.
					while (phones.moveToFirst()) {
						name = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						number = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						break;
					}
					phones.close();

					if (number != null && number.length() > 0) {
						// The contact id is looked up again from the number, for the photo. If
						// nothing matches, the guard is added without one.
						String lookupId = fetchContactIdFromPhoneNumber(number);
						// An empty string from the lookup means no matching contact, so the photo
						// fetch is skipped; otherwise the id is parsed to a long.
						Bitmap contactImage = lookupId.length() == 0 ? null
								: getPhotoURI(Long.parseLong(lookupId));
						// The fallback keeps the bitmap non-null, which matters because
						// getBitmapAsByteArray calls compress on it.
						if (contactImage == null) {
							contactImage = BitmapFactory.decodeResource(
									getResources(), R.drawable.no_image);
						}

						addGuard(name, number, contactImage);
					} else {
						Toast.makeText(getApplicationContext(),
								"Unable to add this contact", Toast.LENGTH_SHORT)
								.show();
					}
				}
				cur.close();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For type 2 and number "12345" the toast reads "2: 12345".
	 */
	public void showSelectedNumber(int type, String number) {
		Toast.makeText(this, type + ": " + number, Toast.LENGTH_LONG).show();
	}

	/***
	 * Add the guard to the UI (ListView) as well as to the database.
	 * 
	 * @param name
	 *            name of the guard
	 * @param number
	 *            number of the guard
	 * @param contactImg
	 *            image of the guard
	 */
	private void addGuard(String name, String number, Bitmap contactImg) {
		// Both name and number must match exactly; the same name with another number is stored as
		// a new guard.
		boolean exist = isConatctAlreadyPresent(name, number);

		if (exist) {
			Toast.makeText(GuardsActivity.this,
					"Guard " + name + " already added.", Toast.LENGTH_SHORT)
					.show();
		} else {
			byte[] imgData = getBitmapAsByteArray(contactImg);
			add2DB(name, number, imgData);
			guardListView = (ListView) findViewById(R.id.guardsList);
			Guard gDetail = new Guard();
			gDetail.setIcon(contactImg);
			gDetail.setName(name);
			gDetail.setNumber(number);
			gDetail.setActionIcon(R.drawable.delete);
			guardList.add(gDetail);
			// A new adapter is built over the same guardList after each add.
			adapter = new GuardListAdapter(guardList, this);
			guardListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

	}

	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored by compress.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
		return outputStream.toByteArray();
	}

	private boolean isConatctAlreadyPresent(String name, String number) {
		boolean flag = false;
		SQLiteDatabase myDatabase = openOrCreateDatabase("FIKRFREEDB", MODE_PRIVATE, null);
		String query = "SELECT COUNT(ID) FROM GUARDS WHERE name = ? AND number = ? ";

		Cursor cur = myDatabase.rawQuery(query, new String[] { name, number });

		int count = 0;
		if (cur != null && cur.moveToFirst()) {
			count = cur.getInt(0);
		}
		cur.close();
		myDatabase.close();
		if (count > 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Writes one row with sync set to the string "false"; the row id from executeInsert is
	 * discarded and the method always returns true.
	 */
	private boolean add2DB(String name, String number, byte[] imgData) {
		SQLiteDatabase myDatabase = openOrCreateDatabase("FIKRFREEDB", MODE_PRIVATE, null);
		String sql = "INSERT INTO GUARDS(name, number, image,sync)  Values (?,?,?,?);";
		SQLiteStatement insertStmt = myDatabase.compileStatement(sql);
		insertStmt.clearBindings();
		insertStmt.bindString(1, name);
		insertStmt.bindString(2, number);
		insertStmt.bindBlob(3, imgData);
		insertStmt.bindString(4, "false");
		insertStmt.executeInsert();
		insertStmt.close();
		myDatabase.close();
		return true;
	}

	private Bitmap getPhotoURI(long contactId) throws IOException {
		Bitmap conatctImage = null;
		// When the contact has no photo, openContactPhotoInputStream returns null and this method
		// returns null, which the caller replaces.
		Uri imagUri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
		if (imagUri != null) {
			InputStream Imagestream = ContactsContract.Contacts
					.openContactPhotoInputStream(getContentResolver(), imagUri);
			if (Imagestream != null) {
				BufferedInputStream buff = new BufferedInputStream(Imagestream);
				conatctImage = BitmapFactory.decodeStream(buff);
				// Closing the buffered wrapper also closes the underlying photo stream.
				buff.close();
			}
		}
		return conatctImage;
	}

	private String fetchContactIdFromPhoneNumber(String phoneNumber) {
		// The number is URI-encoded so characters such as "+" or spaces survive in the path.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cFetch = getContentResolver().query(
				uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID }, null, null, null);

		// The empty string is the no-match result that onActivityResult tests.
		String contactId = "";

		if (cFetch.moveToFirst()) {
			cFetch.moveToFirst();
			contactId = cFetch
					.getString(cFetch
							.getColumnIndex(ContactsContract.PhoneLookup._ID));

		}
		cFetch.close();
		return contactId;
	}

	public void createGuardList() {

		SQLiteDatabase myDatabase = openOrCreateDatabase("FIKRFREEDB", MODE_PRIVATE, null);
		// The column order name, image, number matches indices 0, 1 and 2 read below.
		String query = "SELECT " + "name, image, number " + "FROM GUARDS;";

		Log.i(TAG, "Count inside: " + query);
		guardListView = (ListView) findViewById(R.id.guardsList);
		// Clearing first prevents duplicate entries if this runs again.
		guardList.clear();
		
		Cursor cur = myDatabase.rawQuery(query, null);

		if (cur != null && cur.moveToFirst()) {
			String name = "";
			String number = "";
			do {
				name = cur.getString(0);
				Log.i(TAG, "Name: " + name);
				byte[] image = cur.getBlob(1);
				number = cur.getString(2);
				// Rows written by add2DB always carry a PNG blob from getBitmapAsByteArray.
				Bitmap contactImg = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				Guard detail = new Guard();
				detail.setIcon(contactImg);
				detail.setName(name);
				detail.setNumber(number);
				detail.setActionIcon(R.drawable.delete);
				guardList.add(detail);
			}while (cur.moveToNext());
			
			adapter = new GuardListAdapter(guardList, this);
			guardListView.setAdapter(adapter);
			
			adapter.notifyDataSetChanged();
			
		} else {
			// With an empty table no adapter is set, and only this toast appears.
			Toast.makeText(GuardsActivity.this, "You have no Guards.",
					Toast.LENGTH_SHORT).show();
		}
		cur.close();
		myDatabase.close();
	}

	@Override
	protected void onStart() {
		// The static flag is set each time the activity starts and again on back press.
		MainActivity.passwordDialog = true;
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when this screen starts and stops.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	 public void onBackPressed() {
		MainActivity.passwordDialog = true;
        super.onBackPressed();
    }
}
