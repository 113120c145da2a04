/*
 * Inflates the Bluetooth page and passes each change of its one checkbox to the host's listener.
 * The listener must be set before the box is toggled, as the handler calls it without a check.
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
 * Whether messages are read through a Bluetooth device.
 */
public class BluetoothPage extends Fragment {

	public interface OnBluetoothChangeListener {
		void onBluetoothChanged(boolean isEnabled);
	}

	private OnBluetoothChangeListener listener;

	public void setListener(OnBluetoothChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_bluetooth, container, false);
		((CheckBox) view.findViewById(R.id.checkBox_usebt)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Only the new state is passed, because the page has a single box.
				listener.onBluetoothChanged(isChecked);
			}
		});
		return view;
	}
}
