/*
 * Lets the user manage text filters that decide whether a message may be read out, and offers the
 * static check isMessageAllowed, which applies the stored filters to a sender name, a body and
 * notification extras. Filters live in the entries list, are shown sorted as preference rows, and
 * are stored as an array of strings written by BlacklistEntry.toString and read back by
 * BlacklistEntry.parse. New filters come from a dialog with a text field and two spinners, and a
 * long press on a row deletes it. After every add or delete the list is redrawn and then saved, so
 * the screen and the stored array stay in step.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.wrappers.LongClickCopyPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Creates a view to personalise the Blacklist (Allows user to input/delete data
 *
 */
public class BlacklistActivity extends BasePreferenceActivity {

    /**
     * In-memory filters in the order they were added; saveEntries writes this order, not the
     * sorted display order.
     */
    private ArrayList<BlacklistEntry> entries;

    /**
     * Analytics logger created and opened in onCreate, closed in onPause and reopened in onResume.
     */
    private EventLogger tracker;

    /**
     * react on click on individual listitems.
     *
     */
    private LongClickCopyPreference.CopyListener itemClickListener = new LongClickCopyPreference.CopyListener() {
        // refreshList titles each row with the text wrapped in double quotes, so dropping the
        // first and last character gives back the raw text: a row titled "spam" deletes the entry
        // spam.
        @Override
        public void onCopy(final String label) {
            // strip the surrounding quotes from the label
            deleteEntry(label.substring(1, label.length() - 1));
        }
    };




    /**
     * react on click on "add" button
     *
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // like in settings
            LayoutInflater factory = LayoutInflater.from(BlacklistActivity.this);
            final View dialogView = factory.inflate(R.layout.popup_blacklist, null);

            // create the dialogue

            SmsTalkSettings.logDebug("SMS Talk Blacklist", "Create Dialogue");

            final Spinner bwlist = (Spinner) dialogView.findViewById(R.id.spinnerBlackWhite);
            bwlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The hint array is indexed by the same position as the spinner, so the hint
                    // text follows the selected filter type.
                    TextView blacklist_hint = (TextView) dialogView.findViewById(R.id.tv_blacklist_hint);
                    String[] hint_types = getResources().getStringArray(R.array.blacklist_type_hint);
                    blacklist_hint.setText(hint_types[bwlist.getSelectedItemPosition()]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            new AlertDialog.Builder(BlacklistActivity.this).setTitle(BlacklistActivity.this.getString(R.string.t_blacklist_title)).setView(dialogView).setPositiveButton(BlacklistActivity.this.getString(R.string.b_okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EditText editSearch = (EditText) dialogView.findViewById(R.id.e_search);
                            Spinner spinnerBlack = (Spinner) dialogView.findViewById(R.id.spinnerBlackWhite);
                            Spinner spinnerWhere = (Spinner) dialogView.findViewById(R.id.spinnerWhere);

                            // this avoids an empty item in the list to be added
                            if (editSearch.getText().toString().length() > 0) {
                                // The duplicate check is exact and case-sensitive, so Spam can be
                                // added next to spam even though matching ignores case.
                                if (containsEntry(editSearch.getText().toString(), entries)) {
                                    Toast.makeText(BlacklistActivity.this, BlacklistActivity.this.getString(R.string.l_errfilteralreadyexist), Toast.LENGTH_LONG).show();
                                } else {
                                    // The spinners show labels, but the stored values come from
                                    // parallel value arrays: the selected position picks a string,
                                    // which is parsed into the blacklist flag and one of the
                                    // SCOPE_ constants.
                                    Boolean isBlacklist = Boolean.parseBoolean(selectedValue(BlacklistActivity.this, spinnerBlack, R.array.blacklist_type_val));
                                    Integer whereScope = Integer.parseInt(selectedValue(BlacklistActivity.this, spinnerWhere, R.array.blacklist_scope_val));

                                    entries.add(new BlacklistEntry(editSearch.getText().toString(), whereScope, isBlacklist));
                                    // The list is redrawn before it is saved; the analytics event
                                    // records only the type and scope, never the filter text.
                                    refreshList();
                                    saveEntries();

                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("isBlacklist", isBlacklist.toString());
                                    map.put("Scope", whereScope.toString());
                                    tracker.tagEvent("EVENT: Added Filter", map);
                                }
                            } else {
                                Toast.makeText(BlacklistActivity.this, BlacklistActivity.this.getString(R.string.l_errnofilterentry), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(BlacklistActivity.this.getString(R.string.b_cancel), new DialogInterface.OnClickListener() {
                // Cancel needs no action of its own; the dialog closes when either button is
                // pressed.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create().show();
        }
    };




    @Override
    public void onResume() {
        super.onResume();

        this.tracker.open();
    }

    @Override
    public void onPause() {
        // Closed before super.onPause, pairing with the open in onResume.
        this.tracker.close();

        super.onPause();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmsTalkSettings settings = new SmsTalkSettings(this);
        // The language is applied to the base context before the layout and preferences are
        // inflated, so their strings come out in the chosen language.
        UiUtils.setLanguage(this.getBaseContext(), settings.guiLanguage);

        setContentView(R.layout.textreplacement);

        tracker = new EventLogger(this, SmsTalkSettings.getAppId());
        tracker.open();

        // Supplies the category_key group that refreshList and addItem fill.
        addPreferencesFromResource(R.xml.pref_textrep);

        final android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        // The menu label may contain a line break, which is flattened into a space for the
        // one-line title.
        actionBar.setTitle(this.getString(R.string.menu_blacklist).replace("\n", " "));

        final FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(addClickListener);

        SmsTalkSettings.logDebug("SMS Talk Blacklist", "Creating...");

        entries = loadEntries(this);
        refreshList();
        // A long press is passed to the adapter item when that item implements
        // View.OnLongClickListener, and its result is returned; otherwise the press is not
        // consumed.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = ((ListView) parent).getAdapter().getItem(position);

                if (o != null && o instanceof View.OnLongClickListener) {
                    return ((View.OnLongClickListener) o).onLongClick(view);
                }

                return false;
            }
        });
        this.tracker.tagEvent("START: Blacklist");
    }



    /**
     * re-populate the list
     *
     */
    private void refreshList() {
        // The same preference is cast to PreferenceScreen in addItem, so category_key must be a
        // screen for both casts to hold.
        final PreferenceGroup curList = (PreferenceGroup) getPreferenceManager().findPreference("category_key");

        // get rid of the old item list and build a new one
        curList.removeAll();

        SmsTalkSettings.logDebug("SMS Talk Blacklist", "Showing user list");

        if (entries.size() > 0) {
            // sort the entries
            BlacklistEntry[] entryArray = new BlacklistEntry[entries.size()];
            entries.toArray(entryArray);
            // The comparator uses plain String.compareTo, so Zeta is listed before alpha.
            Arrays.sort(entryArray, new BlacklistEntry.EntryComparator());

            for (BlacklistEntry entry : entryArray) {
                addItem("\"" + entry.getText() + "\"", describeEntry(entry), true);
            }
        } else {
            SmsTalkSettings.logDebug("SMS Talk Blacklist", "No entry found");
            // With no filters, a single placeholder row is added as not selectable.
            addItem(getString(R.string.li_blacklist_noentry), getString(R.string.li_noentry_l2), false);
        }
    }



    /**
     * String used to describe this blacklist filter in the list view
     *
     * @param entry
     * @return
     */
    private String describeEntry(BlacklistEntry entry) {
        StringBuilder article = new StringBuilder();

        if (entry.isBlacklist()) {
            article.append(getString(R.string.cb_blacklist_type_b));
        } else {
            article.append(getString(R.string.cb_blacklist_type_w));
        }
        // The row summary is the type label, followed by a scope label only for SCOPE_NAME and
        // SCOPE_BODY; SCOPE_NAMEBODY and SCOPE_ANY rows show the type alone.
        switch (entry.getScope()) {
            case BlacklistEntry.SCOPE_NAME:
                article.append(", " + getString(R.string.t_blacklist_summary_name));
                break;

            case BlacklistEntry.SCOPE_BODY:
                article.append(", " + getString(R.string.t_blacklist_summary_body));
                break;

            default:
                // do nothing;
                break;
        }
        return article.toString();
    }




    /**
     * add an item to the list
     *
     */
    private void addItem(String title, String summary, boolean selectable) {
        final PreferenceScreen curList = (PreferenceScreen) getPreferenceManager().findPreference("category_key");

        // Each row gets the selectable flag and the shared delete listener; refreshList passes
        // false only for the placeholder.
        final LongClickCopyPreference curItem = new LongClickCopyPreference(this, selectable, itemClickListener);

        curItem.setTitle(title);
        curItem.setSummary(summary);
        curList.addItemFromInflater(curItem);
    }




    /**
     * pop a snackbar with given text
     *
     * @param messageResId the ID of the message to show
     */
    private void showSnackbar(final int messageResId) {
        // pop a snackbar
        final Snackbar delSnack = Snackbar.make(findViewById(R.id.layout_coordinator), messageResId, Snackbar.LENGTH_SHORT);
        final View delSnackView = delSnack.getView();
        final TextView delText = (TextView) delSnackView.findViewById(R.id.snackbar_text);

        // Centres the snackbar text by reaching into its snackbar_text view.
        delText.setGravity(Gravity.CENTER_HORIZONTAL);

        delSnack.show();
    }



    /**
     * delete an item from the list and from the database
     *
     * @param name the name to delete (internal name)
     */
    private void deleteEntry(final String name) {
        SmsTalkSettings.logDebug("SMS Talk Blacklist", "Deleting item");
        // delete from list
        Iterator<BlacklistEntry> iter = entries.iterator();

        while (iter.hasNext()) {
            // Removes every entry with exactly this text, through the iterator so the list can
            // shrink while it is walked.
            if (iter.next().getText().equals(name)) {
                iter.remove();
            }
        }
        // Redraws, confirms and then saves the shortened list.
        refreshList();
        showSnackbar(R.string.t_del);
        saveEntries();
    }




    /**
     * handle activity menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Only the up arrow is handled; other items return false so they are not consumed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Return the value belonging to the spinner's selected item
     *
     * @param activity
     * @param spinner
     * @param spinnerArrayId
     * @return
     */
    private static String selectedValue(final Context activity, final Spinner spinner, final int spinnerArrayId) {
        // The value array must have an item for each spinner position; position 2 returns the
        // third value string.
        return activity.getResources().getStringArray(spinnerArrayId)[spinner.getSelectedItemPosition()];
    }




    /**
     * Return TRUE if the given text is among the current entries.
     *
     * @param text
     * @param list
     * @return
     */
    private boolean containsEntry(String text, ArrayList<BlacklistEntry> list) {
        // Uses the same exact, case-sensitive comparison as deleteEntry.
        for (BlacklistEntry curE : list) {
            if (curE.getText().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Persist all entries to the preferences
     *
     */
    private void saveEntries() {
        // Rewrites the whole stored array under key 114 of the store opened with 9; loadEntries
        // reads the same key, so the two must change together.
        new PrefStore(this, 9).setValue(114, serialize(entries));
    }

    /**
     * Convert a set of entries to a string set
     *
     * @param entries
     * @return
     */
    private String[] serialize(ArrayList<BlacklistEntry> entries) {
        // One string per entry in list order, each in the format produced by
        // BlacklistEntry.toString.
        String[] returnme = new String[entries.size()];

        for (int i = 0; i < entries.size(); i++) {
            returnme[i] = entries.get(i).toString();
        }
        return returnme;
    }

    /**
     * Load all entries from the preferences
     *
     * @param context
     * @return
     */
    public static ArrayList<BlacklistEntry> loadEntries(final Context context) {
        PrefStore settings = new PrefStore(context, 9);
        ArrayList<BlacklistEntry> items = new ArrayList<BlacklistEntry>();
        String[] rawBA = settings.getStringArray(114);

        for (String s : rawBA) {
            // A string that fails to parse comes back as null and is skipped, so a damaged value
            // loses only that one filter.
            BlacklistEntry cEntry = BlacklistEntry.parse(s);

            if (cEntry != null) {
                items.add(cEntry);
            }
        }
        return items;
    }


    /**
     * return TRUE if a given message is okay to read out
     *
     * @param context
     * @param from_name
     * @param body
     * @return
     */
    public static boolean isMessageAllowed(final Context context, final String from_name, String body, Bundle extras) {
        // are any filters defined?
        final ArrayList<BlacklistEntry> entries = loadEntries(context);

        // nothing defined, okay to read
        if (entries.size() == 0) {
            SmsTalkSettings.logDebug("SMS Talk Blacklist", "No items in blacklist");
            return true;
        }

        // Every filter has to pass, because the results are ANDed and a whitelist filter passes
        // only when its phrase is present. Example: a SCOPE_NAME whitelist mom and a SCOPE_BODY
        // blacklist code, with name Mom and body your code: the first passes and the second fails,
        // so the message is refused.
        boolean isOkay = true;

        // has to check every blacklist item.
        for (BlacklistEntry curE : entries) {
            // An entry whose scope is none of the four constants matches no case and leaves the
            // result unchanged.
            switch (curE.scope) {
                // check on the name alone
                case BlacklistEntry.SCOPE_NAME:
                    isOkay = isOkay && matchesText(from_name, curE);
                    break;

                // check on the body alone
                case BlacklistEntry.SCOPE_BODY:
                    isOkay = isOkay && matchesText(body, curE);
                    break;

                // check on both body and name
                case BlacklistEntry.SCOPE_NAMEBODY:
                    // Name and body are joined with a separator, so one phrase is searched for in
                    // both at once.
                    isOkay = isOkay && matchesText(from_name + "; " + body, curE);
                    break;

                // check the notification extras and the name
                case BlacklistEntry.SCOPE_ANY:
                    // A blacklist entry found in the extras blocks the message, and a whitelist
                    // entry found there lets it pass. Otherwise the result depends only on whether
                    // from_name contains the phrase. For a whitelist entry with no match in the
                    // extras, the second check repeats the first with the same result.
                    final boolean inBundle = matchesBundle(extras, curE);
                    if (inBundle && curE.isBlacklist()) {
                        isOkay = false;
                    } else if (!inBundle) {
                        isOkay = isOkay && matchesText(from_name, curE);
                    }
                    if (!inBundle && !curE.isBlacklist()) {
                        isOkay = isOkay && matchesText(from_name, curE);
                    }
                    break;
            }
            // Stops at the first failing filter, since the ANDed result can no longer become true.
            if (!isOkay) {
                break;
            }
        }
        if (isOkay) {
            SmsTalkSettings.logDebug("SMS Talk Blacklist", "We are allowed to read the message.");
        } else {
            SmsTalkSettings.logDebug("SMS Talk Blacklist", "Not allowed to read, skipping message.");
        }

        return isOkay;
    }

    /**
     * Return true if the content of a notification matches the filter, false if
     * not.
     *
     * @param extras
     * @param cEntry
     * @return
     */
    private static boolean matchesBundle(Bundle extras, BlacklistEntry cEntry) {
        // Checks the text fields first and the two titles last, stopping at the first hit; null
        // extras count as no match.
        boolean isOkay = false;

        if (extras != null) {
            if (matchesCharSequenceKey(extras, Notification.EXTRA_TEXT, cEntry)) {
                isOkay = true;
            } else if (matchesCharSequenceKey(extras, Notification.EXTRA_BIG_TEXT, cEntry)) {
                isOkay = true;
            } else if (matchesCharSequenceKey(extras, Notification.EXTRA_INFO_TEXT, cEntry)) {
                isOkay = true;
            } else if (matchesCharSequenceKey(extras, Notification.EXTRA_SUB_TEXT, cEntry)) {
                isOkay = true;
            } else if (matchesCharSequenceKey(extras, Notification.EXTRA_SUMMARY_TEXT, cEntry)) {
                isOkay = true;
            } else if (matchesStringKey(extras, Notification.EXTRA_TITLE, cEntry)) {
                isOkay = true;
            } else if (matchesStringKey(extras, Notification.EXTRA_TITLE_BIG, cEntry)) {
                isOkay = true;
            }
        }
        return isOkay;
    }

    private static boolean matchesCharSequenceKey(Bundle extras, String key, BlacklistEntry cEntry) {
        // Text extras may be styled CharSequences, so they are read as CharSequence and turned
        // into plain strings before the case-insensitive search.
        CharSequence cs = extras.getCharSequence(key);
        if (cs == null) {
            return false;
        }
        return cs.toString().toLowerCase().contains(cEntry.getText().toLowerCase());
    }

    private static boolean matchesStringKey(Bundle extras, String key, BlacklistEntry cEntry) {
        // Title keys are read with getString; a missing key gives null and counts as no match.
        String s = extras.getString(key);
        if (s == null) {
            return false;
        }
        return s.toLowerCase().contains(cEntry.getText().toLowerCase());
    }

    /**
     * return whether any given text matches with the blacklist entry
     *
     * @param toCheck
     * @param cEntry
     * @return
     */
    private static boolean matchesText(String toCheck, BlacklistEntry cEntry) {
        // The result is true when the message may pass for this filter: a found phrase passes only
        // a whitelist entry, and a missing phrase passes only a blacklist entry. The search is a
        // case-insensitive substring test, so a blacklist ad blocks the text Ready.
        boolean isOkay;

        SmsTalkSettings.logDebug("SMS Talk Blacklist", "Checking for: " + cEntry.getText());

        if (toCheck.toLowerCase().contains(cEntry.getText().toLowerCase())) {
            SmsTalkSettings.logDebug("SMS Talk Blacklist", "String contains the phrase");
            isOkay = !cEntry.isBlacklist();
        } else {
            SmsTalkSettings.logDebug("SMS Talk Blacklist", "String does not contain the phrase");
            isOkay = cEntry.isBlacklist();
        }
        return isOkay;
    }




    /**
     * One filter: its text, where to look (one of the SCOPE_ constants) and whether a hit blocks
     * the message (blacklist) or is required (whitelist). Its fields are final, so the screen
     * changes filters only by removing and adding entries.
     */
    public static class BlacklistEntry {

        /**
         * These numbers appear in the stored strings and are parsed from the scope spinner's value
         * array, so changing them changes how saved filters are read.
         */
        public final static int SCOPE_NAME = 0;
        public final static int SCOPE_BODY = 1;
        public final static int SCOPE_NAMEBODY = 2;
        public final static int SCOPE_ANY = 3;
        private final int scope;
        private final String text;
        private final boolean blacklist;


        /**
         * Return this entry as a String for being serialized via preferences
         * store
         */
        @Override
        public String toString() {
            // Semicolons separate the fields, so any in the text are first replaced by a marker:
            // text a;b with scope 1 as a blacklist becomes a###semicolon###b;1;true.
            return text.replace(";", "###semicolon###") + ";" + scope + ";" + blacklist;
        }


        public BlacklistEntry(final String text, final int scope, final boolean blacklist) {
            this.text = text;
            this.scope = scope;
            this.blacklist = blacklist;
        }

        public String getText() {
            return text;
        }

        public int getScope() {
            return scope;
        }


        /**
         * does the entry refer to a blacklist (true) or whitelist (false) context?
         *
         * @return
         */
        public boolean isBlacklist() {
            return blacklist;
        }


        public static class EntryComparator implements Comparator<BlacklistEntry> {

            @Override
            public int compare(BlacklistEntry entry1, BlacklistEntry entry2) {
                return entry1.getText().compareTo(entry2.getText());
            }
        }


        /**
         * Parse saved data into a BlacklistEntry item
         *
         * @param rawData
         * @return
         */
        public static BlacklistEntry parse(String rawData) {
            // split drops trailing empty parts, and any field count other than three gives null.
            String[] rawItems = rawData.split(";");

            if (rawItems.length == 3) {
                try {
                    // Boolean.parseBoolean gives false for anything but true (ignoring case); a
                    // non-numeric scope throws, which is logged and turned into null.
                    return new BlacklistEntry(rawItems[0].replace("###semicolon###", ";"), Integer.parseInt(rawItems[1]), Boolean.parseBoolean(rawItems[2]));
                } catch (Exception e) {
                    SmsTalkSettings.logDebug("SMS Talk Blacklist", PhoneUtils.stackTraceToString(e));
                }
            }

            return null;
        }
    }
}
