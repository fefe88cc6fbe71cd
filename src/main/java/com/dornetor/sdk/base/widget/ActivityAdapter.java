/*
 * Shows a list of strings, each in the platform's single-line text row layout.
 */
package com.dornetor.sdk.base.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ActivityAdapter extends ArrayAdapter<String> {

	public ActivityAdapter(Context context, ArrayList<String> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
