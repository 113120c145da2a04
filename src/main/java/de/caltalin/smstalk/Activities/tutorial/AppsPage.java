/*
 * Inflates the apps page and wires its single button to start PrefScreen with two extras: the
 * destination, given by its enum name, and a tutorial flag.
 */
package de.caltalin.smstalk.Activities.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caltalin.smstalk.Activities.PrefScreen;
import de.caltalin.smstalk.R;

/**
 * Opens the readout choice: the activation screen in its tutorial form.
 */
public class AppsPage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_apps, container, false);
		view.findViewById(R.id.tutorial_apps_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PrefScreen.class);
				// The destination travels as the constant's name string, so renaming
				// SCREEN_SMSEMAILGUI changes the value PrefScreen receives.
				intent.putExtra("screen", PrefScreen.Destination.SCREEN_SMSEMAILGUI.name());
				intent.putExtra("isTutorial_v2", true);
				startActivity(intent);
			}
		});
		return view;
	}
}
