/*
 * Hooks an outside library gives the widget; CircleDialog calls beforeOnclick and afterOnclick
 * around each toolbar button's action.
 */
package com.dornetor.sdk.base.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public interface LibraryInterface {
	
	void beforeOnclick(View v, Context context);
	void afterOnclick(View v, Context context);
	boolean overrideOnclick(View v);
	
	boolean changeDialog();
	Dialog getDialog(Activity context);
	void dynamicExecute(Object[] args);
	void buttonOnClick(View v, Context context);

}
