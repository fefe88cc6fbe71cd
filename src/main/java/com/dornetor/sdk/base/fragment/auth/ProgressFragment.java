/*
 * Builds its whole screen in code: a frame holding only a progress bar.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		// WRAP_CONTENT with CENTER gravity keeps the bar at its natural size in the middle of the
		// frame.
		layout.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return layout;
	}
}
