/*
 * Binds an array of Contact objects to list rows and fills each row's callername view with the
 * contact's name; a row the list passes back is reused instead of being inflated again.
 */
package com.velrelin.Contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrelin.main.R;

// Shows each contact's name in the given row layout.

public class MainContactsAdapter extends ArrayAdapter<Contact> {

	private int _rowLayout;

	public MainContactsAdapter(Context context, int rowLayout, Contact[] contacts) {
		super(context, rowLayout, contacts);
		this._rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// attachToRoot false gives the row the parent's layout params without adding it,
			// because the ListView adds the row itself.
			row = LayoutInflater.from(getContext()).inflate(_rowLayout, parent, false);
		}
		((TextView) row.findViewById(R.id.callername)).setText(getItem(position).getName());
		return row;
	}
}
