/*
 * Lets the user keep a map of search strings to replacement strings, shown as a sorted preference
 * list, and offers static helpers that rewrite outgoing text with that map, strip some emoji
 * ranges and mask URLs. The map lives in userEntries and is loaded once in onCreate. Every add or
 * delete changes it, rebuilds the list through refreshList, and writes it back with the same
 * PrefStore arguments that loadEntries reads. The options menu toggles two stored flags. The
 * static helpers load the map again on every call, so they see changes saved here without needing
 * the activity.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.UiUtils;
import de.caltalin.smstalk.libs.wrappers.LongClickCopyPreference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of a {@link PreferenceActivity} that shows a table of replacements.
 *
 * @see PreferenceActivity
 */
public class TextReplacement extends BasePreferenceActivity {
	/**
	 * In-memory copy of the replacement map, keyed by the exact search text; it is null until
	 * onCreate loads it, and the listeners below depend on that.
	 */
	private HashMap<String, String> userEntries;
	private LongClickCopyPreference.CopyListener copyListener = new LongClickCopyPreference.CopyListener() {
		@Override
		public void onCopy(String item) {
			// refreshList wraps each key in double quotes for the row title, so dropping the first
			// and last characters gets the key back, for example "btw" with its quotes becomes
			// btw.
			deleteEntry(item.substring(1, item.length() - 1));
		}
	};
	private SmsTalkSettings settings;
	private EventLogger eventLogger;
	/**
	 * Opens a dialog with search and replace fields; OK checks the input and stores the pair,
	 * Cancel does nothing.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Custom Popup code
			final View popupView = LayoutInflater.from(TextReplacement.this).inflate(R.layout.popup_textrep, null);

			SmsTalkSettings.logDebug("SMS Talk TxtRep", "Create Dialogue");

			// Build dialogue
			AlertDialog.Builder repBuilder = new AlertDialog.Builder(TextReplacement.this).setTitle(getString(R.string.menu_txtrep_h)).setView(popupView).setPositiveButton(getString(R.string.b_okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
					EditText eSearch = (EditText) popupView.findViewById(R.id.e_search);
					EditText eReplace = (EditText) popupView.findViewById(R.id.e_replace);

					// Check for at least one char
					if (eSearch.getText().toString().length() > 0) {
						// Duplicates are checked against the exact, case-sensitive map key, so
						// "Btw" can be added next to "btw" even though applyReplacements matches
						// both case-insensitively.
						if (userEntries.containsKey(eSearch.getText().toString())) {
							// Already exists
							Toast repToast = Toast.makeText(TextReplacement.this, getString(R.string.l_errarlreadyexist), Toast.LENGTH_SHORT);
							repToast.show();
						} else {
							// Add
							userEntries.put(eSearch.getText().toString(), eReplace.getText().toString());
							refreshList();
							eventLogger.tagEvent("EVENT: Added word");

							// Store
							PrefStore prefStore = new PrefStore(TextReplacement.this, 6);
							prefStore.putMap(55, 54, userEntries);
						}
					} else {
						// Need at least one char
						Toast repToast = Toast.makeText(TextReplacement.this, getString(R.string.l_errnofind), Toast.LENGTH_SHORT);
						repToast.show();
					}
				}
			}).setNegativeButton(getString(R.string.b_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
					// Cancel dialog
				}
			});

			// Show
			repBuilder.create().show();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// onCreate already opens the logger; this reopens it after each onPause has closed it.
		eventLogger.open();
	}

	@Override
	public void onPause() {
		eventLogger.close();
		super.onPause();
	}

	/**
	 * Called during the activity's initialization. Adds the settings from XML into the view.
	 *
	 * @see PreferenceActivity#onCreate(Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SmsTalkSettings(this);
		// The stored GUI language is applied before the layout and the preferences are inflated.
		UiUtils.setLanguage(this.getBaseContext(), settings.guiLanguage);
		setContentView(R.layout.textreplacement);
		eventLogger = new EventLogger(this, SmsTalkSettings.getAppId());
		eventLogger.open();

		addPreferencesFromResource(R.xml.pref_textrep);

		final ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(R.string.menu_txtrep_h);

		((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(addClickListener);

		SmsTalkSettings.logDebug("SMS Talk TxtRep", "Creating...");

		// Load user lists
		userEntries = loadEntries(this);

		// Display lists
		refreshList();

		// Forwards a long click to the row's adapter item when that item implements
		// View.OnLongClickListener and returns its result; otherwise it returns false and leaves
		// the click unconsumed.
		getListView().setOnItemLongClickListener(
												new AdapterView.OnItemLongClickListener() {
													@Override
													public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
														Object item = ((ListView) adapter).getAdapter().getItem(pos);
														if (item != null && item instanceof View.OnLongClickListener) {
															return ((View.OnLongClickListener) item).onLongClick(view);
														}
														return false;
													}
												});

		eventLogger.tagEvent("START: Text Rep");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PrefStore prefStore = new PrefStore(this, 0);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// The check marks mirror the two stored flags that onOptionsItemSelected toggles under the
		// same keys.
		menu.findItem(R.id.action_removeEmojis).setChecked(prefStore.getBoolean(108));

		menu.findItem(R.id.action_replaceUrls).setChecked(prefStore.getBoolean(84));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate closes this screen.
			case android.R.id.home:
				finish();
				return true;
			// Each toggle reads the stored flag, writes its inverse and sets the same value on the
			// menu item, so the check mark and the store stay in step.
			case R.id.action_removeEmojis:
				PrefStore prefStore = new PrefStore(this, 0);
				Boolean removeEmojis = prefStore.getBoolean(108);
				prefStore.setValue(108, !removeEmojis);
				item.setChecked(!removeEmojis);
				return true;
			case R.id.action_replaceUrls:
				PrefStore store = new PrefStore(this, 0);
				Boolean replaceUrls = store.getBoolean(84);
				store.setValue(84, !replaceUrls);
				item.setChecked(!replaceUrls);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored language is applied again after every configuration change, such as a
		// rotation.
		UiUtils.setLanguage(this.getBaseContext(), settings.guiLanguage);

		SmsTalkSettings.logDebug("SMS Talk TxtRep", "Orientation Change");
	}

	/**
	 * Rebuilds the visible list from userEntries: it clears the category, then adds one row per
	 * key in sorted order, or a single placeholder row when the map is empty.
	 */
	private void refreshList() {
		PreferenceGroup preferenceGroup = (PreferenceGroup) getPreferenceManager().findPreference("category_key");
		preferenceGroup.removeAll();

		SmsTalkSettings.logDebug("SMS Talk TxtRep", "Showing user list");

		if (userEntries.size() > 0) {
			// Get and sort keys
			String[] keys = new String[userEntries.size()];
			userEntries.keySet().toArray(keys);
			// Natural String order is case-sensitive, so "Zebra" sorts before "apple".
			Arrays.sort(keys);

			for (String key : keys) {
				// The quotes added to the title are what copyListener strips to find the key to
				// delete.
				addItem("\"" + key + "\"", "--> \"" + userEntries.get(key) + "\"", true);
			}
		} else {
			SmsTalkSettings.logDebug("SMS Talk TxtRep", "No entry found");

			// The placeholder passes false for the long-click flag, unlike real entries.
			addItem(getString(R.string.li_noentry_l1), getString(R.string.li_noentry_l2), false);
		}
	}

	private void addItem(String title, String summary, boolean longClickCopy) {
		// All rows share copyListener, which is how a long-pressed row reaches deleteEntry.
		LongClickCopyPreference item = new LongClickCopyPreference(this, longClickCopy, copyListener);

		item.setTitle(title);
		item.setSummary(summary);

		PreferenceScreen list = (PreferenceScreen) getPreferenceManager().findPreference("category_key");
		list.addItemFromInflater(item);
	}

	private void showSnackbar(int messageResourceId) {
		// Alert snackbar
		Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_coordinator), messageResourceId, Snackbar.LENGTH_SHORT);
		// The text view inside the snackbar is looked up by id so its text can be centered.
		TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		snackbar.show();
	}

	/**
	 * Removes the key, rebuilds the list, confirms with a snackbar and saves the map; a key that
	 * is not present leaves the map as it was, but the list is still refreshed and saved.
	 */
	private void deleteEntry(String key) {
		SmsTalkSettings.logDebug("SMS Talk TxtRep", "Deleting item");

		// Delete item, refresh, show message
		userEntries.remove(key);
		refreshList();
		showSnackbar(R.string.t_del);

		// Store
		PrefStore prefStore = new PrefStore(this, 6);
		prefStore.putMap(55, 54, userEntries);
	}

	/**
	 * Load the user defined entries.
	 *
	 * @return HashMap of the entries.
	 */
	public static HashMap<String, String> loadEntries(Context context) {
		// Static so that applyReplacements and callers outside this activity can read the map with
		// any Context.
		PrefStore prefStore = new PrefStore(context, 6);
		return prefStore.getMap(55, 54);
	}

	/**
	 * Strip out unicode emojis
	 */
	public static String stripEmojis(String input) {
		// The first two alternatives each match a high surrogate followed by a low surrogate, so
		// they remove whole supplementary characters in those ranges; the third removes single
		// characters from one BMP range.
		return input.replaceAll("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]", "");
	}

	/**
	 * Applies each stored replacement in turn, using the map's iteration order. Each pass works on
	 * the result of the one before, so text produced by one entry can be matched by a later key.
	 */
	public static String applyReplacements(String message, Context context) {
		// Make a temporary copy of the message
		String tempText = message.toString();

		// Read user entries for textrep
		HashMap<String, String> userEntries = loadEntries(context);

		// User list replacement
		if (userEntries.size() > 0) {
			// Get keys
			String[] keys = new String[userEntries.size()];
			userEntries.keySet().toArray(keys);

			// Replace case-insensitively, both search and replacement taken literally
			for (String key : keys) {
				// The key is quoted and the value escaped, so both are taken literally and only
				// case is ignored; (?i) alone folds only ASCII letters. Example: with "lol" mapped
				// to "laughing", "LOL ok" becomes "laughing ok".
				tempText = tempText.replaceAll("(?i)" + Pattern.quote(key), Matcher.quoteReplacement(userEntries.get(key)));
			}
		}

		return tempText;
	}

	/**
	 * Replaces every space separated word that contains http:// or https:// with "URL".
	 */
	public static String replaceUrls(String message) {
		String tempText = message.toString();

		if (tempText.contains("http://") || tempText.contains("https://")) {
			String[] parts = tempText.split(" ");
			StringBuffer replaced = new StringBuffer();

			for (int i = 0; i < parts.length; i++) {
				if (parts[i].contains("http://") || parts[i].contains("https://")) {
					parts[i] = "URL";
				}

				replaced.append(parts[i]).append(" ");
			}

			tempText = replaced.toString();
		}

		return tempText;
	}
}
