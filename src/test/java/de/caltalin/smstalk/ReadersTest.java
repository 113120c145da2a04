/*
 * Robolectric tests for the screens that filter and rewrite messages, and for the mail, call and
 * SMS paths, checked against Phone.spoken() and the screens' static load methods. The screens are
 * driven through their fab button and the newest AlertDialog, and entries are removed by a long
 * press on the first row. Outcomes are read from toasts, list titles, the stored entries or the
 * spoken lines. Incoming events arrive by broadcast or a direct onReceive call, then the main
 * looper is idled and Phone.run called before the spoken list is read.
 */
package de.caltalin.smstalk;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import de.caltalin.smstalk.Activities.BlacklistActivity;
import de.caltalin.smstalk.Activities.TextReplacement;
import de.caltalin.smstalk.Services.MailReceiver;
import de.caltalin.smstalk.Services.NotificationListener;
import de.caltalin.smstalk.libs.PrefStore;

import static de.caltalin.smstalk.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Fills the newest AlertDialog. The search text is always set; after that, either the
	 * replacement text is set or, when replace is null, the type and scope spinners are. Clicking
	 * the positive button saves the entry, and idling the main looper lets posted work run before
	 * the caller checks toasts and lists.
	 */
	private static void addInDialog(String search, String replace, int type, int scope) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.e_search)).setText(search);
		if (replace != null) {
			((EditText) dialog.findViewById(R.id.e_replace)).setText(replace);
		} else {
			((Spinner) dialog.findViewById(R.id.spinnerBlackWhite)).setSelection(type);
			((Spinner) dialog.findViewById(R.id.spinnerWhere)).setSelection(scope);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String firstTitle(PreferenceGroup list) {
		return list.getPreference(0).getTitle().toString();
	}

	private static void longPressFirst(ListView list) {
		// Calls the long-click listener directly for position 0 with a null view, so the list
		// never has to be laid out.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
	}

	@Test
	public void textReplacementScreenAddsListsDeletesAndApplies() {
		Phone.setUp(91);
		TextReplacement screen = Robolectric.buildActivity(TextReplacement.class).setup().get();
		PreferenceScreen list = (PreferenceScreen) screen.findPreference("category_key");
		screen.findViewById(R.id.fab).performClick();
		// An empty search text is refused with the l_errnofind toast.
		addInDialog("", "nothing", 0, 0);
		assertEquals(app().getString(R.string.l_errnofind), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.fab).performClick();
		addInDialog("cu", "see you", 0, 0);
		// Entry titles are the search text in double quotes.
		assertEquals("\"cu\"", firstTitle(list));
		screen.findViewById(R.id.fab).performClick();
		// The same search "cu" with a different replacement is refused as an existing entry.
		addInDialog("cu", "see ya", 0, 0);
		assertEquals(app().getString(R.string.l_errarlreadyexist), ShadowToast.getTextOfLatestToast());

		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(Phone.notification("org.telegram.messenger", "Anna", "cu soon"));
		Phone.run();
		// The stored replacement applies to a posted message: "cu soon" is read as "see you soon".
		assertEquals(Arrays.asList("Message from Anna: see you soon"), Phone.spoken());

		longPressFirst(screen.getListView());
		// The long press deletes the only entry: the stored map is empty and the list shows the
		// no-entry title instead.
		assertEquals(Collections.emptyMap(), TextReplacement.loadEntries(app()));
		assertEquals(app().getString(R.string.li_noentry_l1), firstTitle(list));
	}

	@Test
	public void blacklistScreenAddsAndDeletesFilters() {
		Phone.setUp();
		BlacklistActivity screen = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
		screen.findViewById(R.id.fab).performClick();
		// With type 0 and scope 1, "Spam" is matched against the message text and not the sender,
		// as the two checks below show.
		addInDialog("Spam", null, 0, 1);
		assertEquals(1, BlacklistActivity.loadEntries(app()).size());
		assertTrue(!BlacklistActivity.isMessageAllowed(app(), "Anna", "Spam offer", null));
		assertTrue(BlacklistActivity.isMessageAllowed(app(), "Spam", "Hello", null));

		screen.findViewById(R.id.fab).performClick();
		addInDialog("Spam", null, 0, 1);
		// The same filter a second time is refused with the l_errfilteralreadyexist toast.
		assertEquals(app().getString(R.string.l_errfilteralreadyexist), ShadowToast.getTextOfLatestToast());

		longPressFirst(screen.getListView());
		assertEquals(0, BlacklistActivity.loadEntries(app()).size());
	}

	@Test
	public void whitelistLetsOnlyMatchingMessagesThrough() {
		// With false as the last field, the entry works as a whitelist: Anna's message passes and
		// Ben's is refused.
		new PrefStore(app(), 9).setValue(114, new String[] { "Anna;0;false" });
		assertTrue(BlacklistActivity.isMessageAllowed(app(), "Anna", "Hi", null));
		assertTrue(!BlacklistActivity.isMessageAllowed(app(), "Ben", "Hi", null));

		// Second field 3 with "urgent" lets Ben's message through because its text starts with
		// "Urgent", so this match ignores case.
		new PrefStore(app(), 9).setValue(114, new String[] { "urgent;3;false" });
		Phone.setUp(91);
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(Phone.notification("org.telegram.messenger", "Ben", "Urgent: call me"));
		Phone.run();
		assertEquals(Arrays.asList("Message from Ben: Urgent: call me"), Phone.spoken());
	}

	/**
	 * K-9 Mail's message provider, as the mail app serves it.
	 */
	public static class MailProvider extends Phone.ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose uri column equals the data URI of the broadcast in newMail and whose
			// preview is the body that gets read aloud.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "preview", "uri", "subject" });
			cursor.addRow(new Object[] { 1, "The meeting moved to ten", "email://messages/1/INBOX/42", "Meeting" });
			return cursor;
		}
	}

	private static void newMail() {
		// Marks the mail package as installed and registers MailProvider under its authority
		// before the broadcast is handled.
		Phone.install("com.fsck.k9");
		Robolectric.setupContentProvider(MailProvider.class, "com.fsck.k9.messageprovider");
		// Robolectric keeps no data scheme of a manifest filter, so the mail broadcast is handed to
		// the receiver as Android would.
		new MailReceiver().onReceive(app(), new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED",
				Uri.parse("email://messages/1/INBOX/42"))
				.putExtra("com.fsck.k9.intent.extra.FROM", "Anna <anna@example.org>")
				.putExtra("com.fsck.k9.intent.extra.SUBJECT", "Meeting"));
		ShadowLooper.idleMainLooper();
		Phone.run();
	}

	@Test
	public void newMailIsReadWhenMailReadoutIsOn() {
		Phone.setUp(47);
		newMail();
		// The address comes from inside the angle brackets of the FROM extra, and the subject and
		// preview are joined with ". ".
		assertEquals(Arrays.asList("Message from anna@example.org: Meeting. The meeting moved to ten"),
				Phone.spoken());
	}

	@Test
	public void newMailIsIgnoredWhenMailReadoutIsOff() {
		Phone.setUp();
		newMail();
		assertEquals(Collections.emptyList(), Phone.spoken());
	}

	private static void ring() {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+4917112345"));
		ShadowLooper.idleMainLooper();
		Phone.run();
	}

	@Test
	public void ringingCallerIsAnnouncedWhenCallerIdIsOn() {
		Phone.setUp(118);
		ring();
		// Every character of the number is spoken with a space after it, so "+4917112345" becomes
		// "+ 4 9 1 7 1 1 2 3 4 5".
		assertEquals(Arrays.asList("+ 4 9 1 7 1 1 2 3 4 5"), Phone.spoken());
	}

	@Test
	public void ringingCallerIsSilentWhenCallerIdIsOff() {
		Phone.setUp();
		ring();
		assertEquals(Collections.emptyList(), Phone.spoken());
	}

	/**
	 * A GSM SMS-DELIVER PDU from an international number, with 7-bit text.
	 */
	private static byte[] pdu(String number, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		// The address length counts digits (10 for the test number), not bytes.
		out.write(number.length());
		out.write(0x91);
		// An odd count of digits gets an F filler so that the digits fill whole bytes.
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with its two digits swapped: "49" becomes 0x94 and "17" becomes
			// 0x71.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00);
		out.write(0x00);
		byte[] time = { 0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00 };
		out.write(time, 0, time.length);
		// The user data length counts septets, one for each character.
		out.write(text.length());
		// Packs 7-bit characters into bytes, low bits first, writing each whole byte as soon as
		// eight bits are ready. Trace of "Ca": 'C' (0x43) leaves 7 bits held; 'a' (0x61) shifted
		// left by 7 gives 0x30C3, so 0xC3 is written and 0x30 stays behind with 6 bits.
		int bits = 0;
		int buffer = 0;
		for (char c : text.toCharArray()) {
			// The mask keeps only the low seven bits of each char, so only characters below 0x80
			// come through as written.
			buffer |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(buffer & 0xff);
				buffer >>= 8;
				bits -= 8;
			}
		}
		// Writes the leftover bits as a last partial byte. "Call me" is 7 × 7 = 49 bits, which
		// makes six full bytes and one more.
		if (bits > 0) {
			out.write(buffer & 0xff);
		}
		return out.toByteArray();
	}

	private static void receiveSms() {
		app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu("4917112345", "Call me") })
				.putExtra("format", "3gpp"));
		ShadowLooper.idleMainLooper();
		Phone.run();
	}

	@Test
	public void incomingSmsIsReadWhenSmsReadoutIsOn() {
		Phone.setUp(46);
		receiveSms();
		// The sender comes back as the number with a leading +.
		assertEquals(Arrays.asList("Message from +4917112345: Call me"), Phone.spoken());
	}

	@Test
	public void incomingSmsIsIgnoredWhenSmsReadoutIsOff() {
		Phone.setUp();
		receiveSms();
		assertEquals(Collections.emptyList(), Phone.spoken());
	}
}
