/*
 * Inflates the permissions page. Its button asks the hosting activity to request the permission
 * names held in the fragment's arguments.
 */
package de.caltalin.smstalk.Activities.tutorial;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.caltalin.smstalk.R;

/**
 * Asks for the permissions named in the "nope" argument. The answer goes to the activity's
 * onRequestPermissionsResult.
 */
public class PermissionsPage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_permissions, container, false);
		Button button = (Button) view.findViewById(R.id.tutorial_permission_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no arguments, no "nope" array or an empty one, the click does nothing.
				String[] missing = getArguments() != null ? getArguments().getStringArray("nope") : null;
				if (missing != null && missing.length > 0) {
					// Requesting on the activity rather than the fragment sends the answer to the
					// activity, with request code 1.
					ActivityCompat.requestPermissions(getActivity(), missing, 1);
				}
			}
		});
		return view;
	}
}
