/*
 * Shows a list of Guard entries in a SendSmsActivity, one friend_row layout per entry with name,
 * number and an action icon. The list is kept by reference, so the caller's list and the adapter's
 * list are the same object. Tapping a row's icon removes that entry from this list only and
 * redraws; no database is touched.
 */
package com.dralator.fikrfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralator.fikrfree.db.Guard;

import java.util.ArrayList;

public class FreindsListAdapter extends BaseAdapter {

	private ArrayList<Guard> _data;
	SendSmsActivity activity;
	SQLiteDatabase db = null;

	FreindsListAdapter(ArrayList<Guard> d, SendSmsActivity c) {
		_data = d;
		activity = c;
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id, so ids change after an entry is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// A recycled row is reused, and only an empty slot inflates a new one.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getBaseContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.friend_row, null);
		}

		final TextView nameText = (TextView) v.findViewById(R.id.guard_name);
		TextView numberText = (TextView) v.findViewById(R.id.guard_number);
		final ImageView actionIcon = (ImageView) v
				.findViewById(R.id.guard_delete);
		// The position is stored on the icon each time the row is bound, so a click on a recycled
		// row reads its current position.
		actionIcon.setTag(position);
		final Guard guard = _data.get(position);

		nameText.setText(guard.getName());
		numberText.setText(guard.getNumber());
		actionIcon.setImageResource(guard.getActionIcon());

		actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer index = (Integer) actionIcon.getTag();
				Guard gd = _data.get(index);
				Log.i("", "Deleted Guard: " + index + ", Name: " + gd.getName());
				// intValue() picks remove(int), which removes by position; passing the Integer
				// itself would call remove(Object) instead.
				_data.remove(index.intValue());
				notifyDataSetChanged();
				Toast.makeText(activity,
						"Deleted " + gd.getName() + ".", Toast.LENGTH_SHORT)
						.show();
			}
		});

		return v;

	}

	/**
	 * Removes the name from SendSmsActivity's static numbersList and reports true every time.
	 */
	private boolean deleteGaurd(String name) {
		SendSmsActivity.numbersList.remove(name);
		return true;
	}
}
