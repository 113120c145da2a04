/*
 * Inflates the activation page and gives each of its six checkboxes the same change handler, which
 * reports the box's view id and new state to the host's listener. setListener has to be called
 * before any box changes, since the handler calls the listener directly.
 */
package de.caltalin.smstalk.Activities.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.caltalin.smstalk.R;

/**
 * The activation modes, reported one checkbox at a time.
 */
public class ActivationPage extends Fragment {

	public interface OnOptionCheckedListener {
		void onOptionChecked(int id, boolean isChecked);
	}

	/**
	 * The view ids themselves identify the options to the listener; a new checkbox in the layout
	 * is only reported once its id is added here.
	 */
	private static final int[] OPTIONS = { R.id.checkBox_always, R.id.checkBox_car, R.id.checkBox_bt,
			R.id.checkBox_hs, R.id.checkBox_nav, R.id.checkBox_never };

	private OnOptionCheckedListener listener;

	public void setListener(OnOptionCheckedListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_activation, container, false);
		for (int id : OPTIONS) {
			((CheckBox) view.findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// button.getId() is one of the OPTIONS ids, which lets one handler serve every
					// box.
					listener.onOptionChecked(button.getId(), isChecked);
				}
			});
		}
		return view;
	}
}
