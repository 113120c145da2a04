/*
 * Inflates the welcome layout and nothing more; the page has no listener and no state.
 */
package de.caltalin.smstalk.Activities.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caltalin.smstalk.R;

/**
 * First tutorial page: what the app does.
 */
public class WelcomePage extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tutorial_welcome, container, false);
	}
}
