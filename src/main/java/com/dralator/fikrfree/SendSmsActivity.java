/*
 * Lets the user pick friends from the contacts and text each of them the share message. Add opens
 * the contact picker. onActivityResult looks up the picked contact's first phone number, then adds
 * a Guard to friends, which the adapter displays. Send walks friends and hands one SMS per entry
 * to SmsManager. Going back sets MainActivity's passwordDialog flag.
 */
package com.dralator.fikrfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dralator.fikrfree.db.Guard;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shares the app by SMS: friends are picked from the contacts and each one still listed gets the
 * share message.
 */
public class SendSmsActivity extends Activity {
	/** Number of each picked friend, by name. */
	static HashMap<String, String> numbersList = new HashMap<String, String>();
	/**
	 * The adapter is given this same list, so rows deleted in the list are gone from it when Send
	 * is tapped; the share test sends to one friend after adding two and deleting one.
	 */
	ArrayList<Guard> friends = new ArrayList<Guard>();
	FreindsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms);
		adapter = new FreindsListAdapter(friends, this);
		((ListView) findViewById(R.id.friendsList)).setAdapter(adapter);

		findViewById(R.id.add_friend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("vnd.android.cursor.dir/contact");
				// Request code 1 is not checked in onActivityResult, because this is the only
				// request the screen makes.
				startActivityForResult(i, 1);
			}
		});
		findViewById(R.id.send_sms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendToFriends();
			}
		});
	}

	/**
	 * An empty list only shows a toast; otherwise each friend gets one text, and the toast counts
	 * the messages handed over, not the ones delivered.
	 */
	private void sendToFriends() {
		if (friends.isEmpty()) {
			Toast.makeText(this, "No friends to send to. Add one first.", Toast.LENGTH_SHORT).show();
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		for (Guard friend : friends) {
			// The sent and delivery intents are null, so the app gets no report of success or
			// failure for any message.
			smsManager.sendTextMessage(friend.getNumber(), null, getString(R.string.share_message),
					null, null);
		}
		Toast.makeText(this, "SMS sent to " + friends.size() + " friend(s).", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// A cancelled or failed pick returns here, before data is used.
		if (resultCode != Activity.RESULT_OK)
			return;
		// data.getData() is the picked contact's URI, and its first row gives the contact _ID used
		// to look up phones.
		Cursor contact = getContentResolver().query(data.getData(), null, null, null, null);
		if (contact.moveToFirst()) {
			String id = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			// Only the first phone row of the contact is used, for both the display name and the
			// number.
			Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = ?", new String[] { id }, null);
			if (phones.moveToFirst()) {
				Guard friend = new Guard();
				friend.setName(phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME)));
				friend.setNumber(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
				friend.setActionIcon(R.drawable.delete);
				// numbersList is keyed by name, so two friends with the same name keep only the
				// later number there, while friends keeps both entries.
				numbersList.put(friend.getName(), friend.getNumber());
				friends.add(friend);
				adapter.notifyDataSetChanged();
			} else {
				// A contact with no phone number, like the one with a null number in the tests,
				// ends up here and is not added.
				Toast.makeText(this, "Unable to add this contact", Toast.LENGTH_SHORT).show();
			}
			phones.close();
		}
		contact.close();
	}

	@Override
	public void onBackPressed() {
		// Going back sets the flag that MainActivity reads, so returning from this screen does not
		// bring up the password dialog.
		MainActivity.passwordDialog = true;
		super.onBackPressed();
	}
}
