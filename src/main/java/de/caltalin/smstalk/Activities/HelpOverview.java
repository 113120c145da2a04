/*
 * Lists help topics built from two parallel string arrays as preferences under "category_key" and
 * opens a screen for each. The position of an entry decides its target: 0 opens Help with the help
 * file name, 1 the compatibility screen, and 2 AboutActivity. The language is set from the stored
 * setting before the layout is loaded.
 */
package de.caltalin.smstalk.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.UiUtils;

public class HelpOverview extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmsTalkSettings.logDebug("SMS Talk HelpOverview", "Creating");
		
		// Set language
		PrefStore def = new PrefStore(HelpOverview.this, 0);
		// Reads the language from store 0, key 52, while BluetoothSelector takes it from
		// SmsTalkSettings.guiLanguage.
		UiUtils.setLanguage(getBaseContext(), def.getString(52));
	
		// Sets the layout for the screen
		setContentView(R.layout.prefscreen);
		
		// Sets the values from the resource xml into the screen
		addPreferencesFromResource(R.xml.pref_textrep);
		
		// Add a back button
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.menu_Help);
		
		// Get the help entries and the hint for them
		String[] items = getResources().getStringArray(R.array.help_overview_entries);
		String[] hints = getResources().getStringArray(R.array.help_overview_hints);
		
		// hints must have at least as many entries as items, or hints[i] throws
		// ArrayIndexOutOfBoundsException; reordering help_overview_entries changes which screen
		// each title opens.
		for(int i = 0; i < items.length; i++)
			addHelpEntry(items[i], hints[i], i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, the up button included, closes the screen.
		HelpOverview.this.finish();
		return true;
	}
	
	private void addHelpEntry(String title, String summary, final int index)
	{
		Preference pref = new Preference(HelpOverview.this);
		pref.setTitle(title);
		pref.setSummary(summary);
		PreferenceScreen preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference("category_key");
		preferenceScreen.addItemFromInflater(pref);
		
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Intent i = null;

            	// index is the entry's position in the array, fixed when the entry is created.
            	switch (index) {
	            	case 0:
	            		i = new Intent(HelpOverview.this, Help.class);
		            	// Help appends ".html" to this name and loads it from the assets.
		            	i.putExtra("open_file", getString(R.string.helpfile));
	            		break;
	            	case 1:
	            		i = new Intent(HelpOverview.this, Compatibility.class);
	            		break;
	            	case 2:
	            		i = new Intent(HelpOverview.this, AboutActivity.class);
	            		break;
            	}
            	
            	startActivity(i);
            	
            	// Consume the event
            	return true;
            }
		});
	}
}
