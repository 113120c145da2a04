/*
 * Inflates the last page and calls the host's listener when its button is pressed; the page does
 * nothing else, so ending the tutorial is left to that listener, which must be set before the
 * click.
 */
package de.caltalin.smstalk.Activities.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caltalin.smstalk.R;

/**
 * Last tutorial page: its button ends the tutorial.
 */
public class FinishPage extends Fragment {

	public interface OnFinishListener {
		void onFinish();
	}

	private OnFinishListener listener;

	public void setListener(OnFinishListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_finish, container, false);
		view.findViewById(R.id.tutorial_finish_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFinish();
			}
		});
		return view;
	}
}
