/*
 * Shows the guards of a GuardsActivity, one guard_row layout per entry with photo, name, number
 * and an action icon. Tapping a row's icon deletes every GUARDS row with that name from the
 * FIKRFREEDB database. It then refreshes the view, asks the activity to rebuild its guard list,
 * sends an analytics event and shows a toast. The adapter's own list is not edited by the delete.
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

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dralator.fikrfree.db.Guard;

import java.util.ArrayList;

public class GuardListAdapter extends BaseAdapter {
	protected static final String TAG = "FikrFREE-GUARD";
	private ArrayList<Guard> _data;
	GuardsActivity activity;
	/**
	 * Opened for each delete and closed right after, so it holds no open database between clicks.
	 */
	SQLiteDatabase db = null;
	
	GuardListAdapter(ArrayList<Guard> d, GuardsActivity c) {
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getBaseContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.guard_row, null);
		}
		
		final ImageView conactIcon = (ImageView) v.findViewById(R.id.guard_icon);
		final TextView nameText = (TextView) v.findViewById(R.id.guard_name);
		final TextView numberText = (TextView) v
				.findViewById(R.id.guard_number);
		final ImageView actionIcon = (ImageView) v
				.findViewById(R.id.guard_delete);
		// The current position is set on each bind, so a recycled row's click handler finds the
		// right entry.
		actionIcon.setTag(position);
		final Guard guard = _data.get(position);
		
		conactIcon.setImageBitmap(guard.getIcon());
		
		nameText.setText(guard.getName());
		numberText.setText(guard.getNumber());
		actionIcon.setImageResource(guard.getActionIcon());

		actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer index = (Integer) actionIcon.getTag();
				Guard gd = _data.get(index);
				Log.i(TAG, "Deleted Guard: " + index + ", Name: " + gd.getName());
				// deleteGaurd returns true whenever its SQL does not throw, so the refresh and the
				// event follow every completed delete.
				if (deleteGaurd(gd.getName())) {
					GuardListAdapter.this.notifyDataSetChanged();
					// notifyDataSetChanged redraws from _data as it is; rebuilding the list after
					// the delete is left to the activity's createGuardList call.
					activity.createGuardList();
					EasyTracker easyTracker = EasyTracker.getInstance(activity.getBaseContext());
					// The event has category guards_action, action delete and label guard, and
					// carries no value.
					easyTracker.send(MapBuilder.createEvent("guards_action",
							"delete",
							"guard",         null)
							.build()
							);
					Toast.makeText(activity,
							"Deleted " + gd.getName() + ".", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		return v;

	}

	private boolean deleteGaurd(String name) {
		// The database is opened for each delete and closed right after.
		db = activity.getBaseContext().openOrCreateDatabase("FIKRFREEDB", Context.MODE_PRIVATE, null);
		// The name is bound through the ? parameter, so any text works as a name; every row with
		// that name is deleted, duplicates included.
		String sql = "DELETE FROM GUARDS WHERE name = ? ;";
		db.execSQL(sql, new Object[] { name });
		db.close();
		return true;
	}

}
