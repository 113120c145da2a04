/*
 * Robolectric tests that feed messages, broadcasts and clicks into the app and compare what ends
 * up in Phone.spoken() with the expected lines. Most tests follow the same order: call Phone.setUp
 * with numbers, write extra values through PrefStore, post one or more notifications, then call
 * Phone.run before reading the spoken list. Several tests set the static Phone.engineAnswers to
 * false so they can inspect the state before speech starts, then answer the engine by hand. Phone
 * is configured through static calls and fields, so tearDown resets it after every test.
 */
package de.caltalin.smstalk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import de.caltalin.smstalk.Activities.AskActivity;
import de.caltalin.smstalk.Activities.StopIt;
import de.caltalin.smstalk.Activities.TextReplacement;
import de.caltalin.smstalk.Services.NotificationListener;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.phone.PhoneUtils;

import static de.caltalin.smstalk.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

	/**
	 * Package name for most of the notifications posted below; the expected lines in those tests
	 * are built for messages from this package.
	 */
	private static final String TELEGRAM = "org.telegram.messenger";

	/**
	 * Runs after each test because Phone is configured through static calls and static fields such
	 * as engineAnswers, which would otherwise carry over into the next test.
	 */
	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Builds a fresh NotificationListener through Robolectric's create step and passes it one
	 * notification from Phone.notification. Nothing runs afterwards, so callers must still call
	 * Phone.run before they read what was spoken.
	 */
	private static void post(String packageName, String sender, String text) {
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(Phone.notification(packageName, sender, text));
	}

	/**
	 * Posts a single message, runs the pending work and returns the spoken list. Tests that check
	 * the outcome of one message use this helper.
	 */
	private static List<String> spokenAfter(String packageName, String sender, String text) {
		post(packageName, sender, text);
		Phone.run();
		return Phone.spoken();
	}

	@Test
	public void messagesOfAnEnabledMessengerAreSpokenInOrder() {
		// Both messages are posted before a single run, and the expected list keeps the posting
		// order. Each line has the form "Message from <sender>: <text>".
		Phone.setUp(91);
		post(TELEGRAM, "Anna", "See you at eight");
		post(TELEGRAM, "Ben", "Running late");
		Phone.run();
		assertEquals(Arrays.asList("Message from Anna: See you at eight", "Message from Ben: Running late"),
				Phone.spoken());
	}

	@Test
	public void disabledMessengerIsNotSpoken() {
		// Same post as the first test, but setUp gets no number here, and the expected result is
		// silence.
		Phone.setUp();
		assertEquals(Collections.emptyList(), spokenAfter(TELEGRAM, "Anna", "See you at eight"));
	}

	@Test
	public void inactiveAppIsSilent() {
		Phone.setUp(91, 37);
		// The value is written after Phone.setUp, so it is the value in place when the message is
		// posted.
		new PrefStore(app(), 0).setValue(33, false);
		assertEquals(Collections.emptyList(), spokenAfter(TELEGRAM, "Anna", "See you at eight"));
	}

	@Test
	public void blacklistedSenderIsNotSpoken() {
		Phone.setUp(91);
		// Each entry is one string of three semicolon-separated fields. This entry starts with the
		// sender of the post below, and the test expects that post to be dropped.
		new PrefStore(app(), 9).setValue(114, new String[] { "Anna;0;true" });
		assertEquals(Collections.emptyList(), spokenAfter(TELEGRAM, "Anna", "See you at eight"));
	}

	@Test
	public void immediateDuplicateIsSpokenOnce() {
		Phone.setUp(91);
		post(TELEGRAM, "Anna", "See you at eight");
		post(TELEGRAM, "Anna", "See you at eight");
		Phone.run();
		// Only the count is checked: two identical posts before one run are expected to give a
		// single line.
		assertEquals(1, Phone.spoken().size());
	}

	@Test
	public void flaggedInstallStopsSpeakingAfterFortyEightHours() {
		Phone.setUp(91, 68);
		// A timestamp in milliseconds, 49 hours before now: 49 * 60 * 60 * 1000 = 176,400,000 ms,
		// one hour past the forty-eight in the test name.
		new PrefStore(app(), 0).setValue(67, System.currentTimeMillis() - 49L * 60 * 60 * 1000);
		assertEquals(Collections.emptyList(), spokenAfter(TELEGRAM, "Anna", "See you at eight"));
		// Besides the silence, the test expects NotificationManager to hold a notification with id
		// 47.
		assertTrue(shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getNotification(47) != null);
	}

	/**
	 * Posts a notification under the WhatsApp package. Its text begins with an escaped emoji
	 * followed by a voice-message label with a duration, and it carries a BigTextStyle summary.
	 * The voice-note test posts this same shape twice.
	 */
	private static void postVoiceNote() {
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(Phone.notification("com.whatsapp", new Notification.Builder(app())
				.setContentTitle("Anna").setContentText("\uD83C\uDFA4 Voice message (0:05)").setStyle(new Notification.BigTextStyle().setSummaryText("1 new message"))));
	}

	@Test
	public void whatsAppVoiceNoteIsPlayedOnce() throws Exception {
		Phone.setUp(60);
		// Creates the voice-note folder under external storage and one empty .opus file in it.
		// ShadowMediaPlayer only accepts a data source for which media info has been registered,
		// so the next lines register this file with a duration of 5000 ms and a preparation delay
		// of 0.
		File notes = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Voice Notes/202650");
		assertTrue(notes.mkdirs());
		File note = new File(notes, "PTT-20261217-WA0001.opus");
		assertTrue(note.createNewFile());
		DataSource source = DataSource.toDataSource(app(), Uri.parse("file://" + note.getAbsolutePath()));
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of every MediaPlayer created from this point on, so the test can
		// count the players and inspect the one that played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The same notification is posted and run twice. The asserts below expect one spoken line
		// and one player, so the second post neither speaks nor plays.
		postVoiceNote();
		Phone.run();
		postVoiceNote();
		Phone.run();
		// Only the header is expected for the voice note, with nothing after the colon.
		assertEquals(Arrays.asList("Message from Anna: "), Phone.spoken());
		assertEquals(1, players.size());
		assertEquals(source, players.get(0).getDataSource());
		// The raw position equals the full 5000 ms registered above, which means the note was
		// played to its end.
		assertEquals(5000, players.get(0).getCurrentPositionRaw());
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", PhoneUtils.md5(""));
	}

	@Test
	public void languagePluginChoosesTheVoiceOfAMessage() {
		Phone.setUp(91);
		// Stores a two-entry list of language codes in store 0 under key 66.
		new PrefStore(app(), 0).setValue(66, new String[] { "de", "en" });
		// Makes German available to the shadow engine, so a later switch to Locale.GERMAN can take
		// effect.
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		post(TELEGRAM, "Anna", "Bis gleich");
		Phone.run();
		// With no plugin installed, the engine stays on the default locale even though the text is
		// German.
		assertEquals(Locale.getDefault(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());

		// Installs this handler as the plugin behind the given package and action. It answers
		// every request with a message of what = 2 carrying "de" when the body starts with "Bis"
		// and "en" otherwise, and sends it back through msg.replyTo. For example, "Bis morgen"
		// gives "de".
		Phone.installPlugin("de.caltalin.smstalklanguage", "de.caltalin.smstalklanguage.RECOGNIZE",
				new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message answer = Message.obtain(null, 2);
				answer.getData().putString("paramlang", msg.getData().getString("parambody").startsWith("Bis") ? "de" : "en");
				try {
					msg.replyTo.send(answer);
				} catch (RemoteException e) {
					// handleMessage cannot declare the checked RemoteException, so it is rethrown
					// unchecked and the test fails.
					throw new IllegalStateException(e);
				}
			}
		});
		post(TELEGRAM, "Ben", "Bis morgen");
		Phone.run();
		// Once the plugin has answered, the last engine speaks German. The second spoken line is
		// Ben's; the first is Anna's from before the plugin was installed.
		assertEquals(Locale.GERMAN, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
		assertEquals("Message from Ben: Bis morgen", Phone.spoken().get(1));
	}

	/**
	 * A message to be read over Bluetooth: the engine is ready and SCO is being connected.
	 */
	private static void awaitSco() {
		Phone.setUp(91, 20);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		// Holds back the engine's answer so that answerEngine, called after the run, marks the
		// engine as ready at a known point.
		Phone.engineAnswers = false;
		post(TELEGRAM, "Anna", "See you at eight");
		Phone.run();
		Phone.answerEngine(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void bluetoothSpeechWaitsForScoOnTheVoiceCallStreamAndStopsIt() {
		awaitSco();
		// The engine is ready but SCO is not yet connected, so nothing has been spoken.
		assertEquals(Collections.emptyList(), Phone.spoken());

		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(true);
		// Turns SCO on in AudioManager, then broadcasts the connected state. Idling the main
		// looper for one second lets the receivers and any posts delayed up to that time run.
		app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("Message from Anna: See you at eight"), Phone.spoken());
		// The stream parameter of the last speak call must be the voice-call stream.
		assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		// Scans every service start the app made for the "stopsco" extra set to true. The |= keeps
		// the flag set once any intent has carried it.
		boolean scoStopped = false;
		for (Intent service : shadowOf(app()).getAllStartedServices()) {
			scoStopped |= service.getBooleanExtra("stopsco", false);
		}
		assertTrue(scoStopped);
	}

	@Test
	public void speechStoppedWhileWaitingForBluetoothStaysStopped() {
		awaitSco();
		// Stops the speech while SCO is still awaited. After the pending work runs, no activity is
		// expected to start, not even the StopIt screen that the stop-screen test expects once
		// speech begins.
		TtsManager.killSpeech(app(), false);
		Phone.run();
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void textReplacementAndItsOptionsChangeWhatIsSpoken() {
		// Store 6, keys 55 and 54, is where the replacement map lives; SettingsTest reads the same
		// pair back with getMap.
		Phone.setUp(91, 108, 84);
		HashMap<String, String> words = new HashMap<>();
		words.put("cu", "see you");
		new PrefStore(app(), 6).putMap(55, 54, words);
		// "CU" becomes "see you" even though the map key is lower case. The link shows up only as
		// the word URL. The expected string, including the double space and the trailing space,
		// must match exactly.
		assertEquals(Arrays.asList("Message from Anna: see you  URL "),
				spokenAfter(TELEGRAM, "Anna", "CU \u2600 https://example.org/x"));
	}

	@Test
	public void stopScreenStopsTheSpeechAndLongPressDropsTheQueue() {
		Phone.setUp(91);
		Phone.engineAnswers = false;
		post(TELEGRAM, "Anna", "See you at eight");
		post(TELEGRAM, "Ben", "Running late");
		Phone.run();
		// With the engine held back, the last instance is the one that will speak the first
		// message. Answering it starts the StopIt screen, with Anna as the sender extra.
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Phone.answerEngine(engine);
		Intent shown = shadowOf(app()).getNextStartedActivity();
		assertEquals(StopIt.class.getName(), shown.getComponent().getClassName());
		assertEquals("Anna", shown.getStringExtra("messageSenderName"));

		// Builds StopIt from the exact intent the app started, then long-presses its stop view.
		StopIt stop = Robolectric.buildActivity(StopIt.class, shown).setup().get();
		stop.findViewById(R.id.stop).performLongClick();
		// Two single main-looper tasks run while the engine is still held, so the long press takes
		// effect before engineAnswers is restored and the remaining work runs.
		ShadowLooper.shadowMainLooper().runOneTask();
		ShadowLooper.shadowMainLooper().runOneTask();
		Phone.engineAnswers = true;
		Phone.run();

		assertTrue(shadowOf(engine).isStopped());
		assertTrue(stop.isFinishing());
		// One line, not two: Ben's queued message is not read after the long press.
		assertEquals(1, Phone.spoken().size());
	}

	/**
	 * Shared setup for the ask tests: it stores the strings "1" under key 51 and "30" under key
	 * 50, then posts and runs one message. It checks that the app started AskActivity and builds
	 * that activity from the intent the app sent.
	 */
	private static AskActivity ask() {
		Phone.setUp(91);
		new PrefStore(app(), 0).setValue(51, "1");
		new PrefStore(app(), 0).setValue(50, "30");
		post(TELEGRAM, "Anna", "See you at eight");
		Phone.run();
		Intent asked = shadowOf(app()).getNextStartedActivity();
		assertEquals(AskActivity.class.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(AskActivity.class, asked).setup().get();
	}

	@Test
	public void askModeReadsOnYes() {
		ask().findViewById(R.id.bask_yes).performClick();
		Phone.run();
		// First comes the question line, whose body is ". Read it?", then, after yes, the message
		// itself.
		assertEquals(Arrays.asList("Message from Anna: . Read it?", "Message from Anna: See you at eight"),
				Phone.spoken());
	}

	@Test
	public void askModeSkipsOnNo() {
		ask().findViewById(R.id.bask_no).performClick();
		Phone.run();
		// After no, only the question line is spoken.
		assertEquals(Arrays.asList("Message from Anna: . Read it?"), Phone.spoken());
	}

	@Test
	public void askModeReadsOnTheVoicePluginsYes() throws Exception {
		Phone.setUp(91);
		// The offline voice plugin answers every message with what = 7, whatever the request was.
		Phone.installPlugin("de.caltalin.smstalkvc_offline", "de.caltalin.smstalkvc_offline.BINDSERVICE",
				new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					msg.replyTo.send(Message.obtain(null, 7));
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// Marks external storage as mounted and creates the folder and an empty smstalk.fsg where
		// the plugin's grammar is looked for.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File grammar = new File(Environment.getExternalStorageDirectory(), "Android/data/de.caltalin.smstalkvc_offline/english");
		assertTrue(grammar.mkdirs());
		assertTrue(new File(grammar, "smstalk.fsg").createNewFile());
		// Uses "2" under key 51, where the click-based ask tests use "1".
		new PrefStore(app(), 0).setValue(51, "2");
		new PrefStore(app(), 0).setValue(50, "30");
		post(TELEGRAM, "Anna", "See you at eight");
		Phone.run();
		// Both lines are spoken without any click, so the answer comes from the plugin's replies.
		assertEquals(Arrays.asList("Message from Anna: . Read it?", "Message from Anna: See you at eight"),
				Phone.spoken());

		// A separate VcCommunication is started twice, each start followed by one second of
		// main-looper idling. Each start yields one RecResult_Yes from the handler's replies.
		List<VcCommunication.VcResult> answers = new ArrayList<>();
		VcCommunication voice = new VcCommunication(app(), answers::add);
		voice.startRec();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		voice.startRec();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(Arrays.asList(VcCommunication.VcResult.RecResult_Yes, VcCommunication.VcResult.RecResult_Yes), answers);
	}

	@Test
	public void unansweredQuestionFollowsAllowBlocked() {
		// The wait under key 50 is "3" here instead of "30", and setUp also gets 49. With no
		// answer given, both the question and the message are spoken.
		Phone.setUp(91, 49);
		new PrefStore(app(), 0).setValue(51, "1");
		new PrefStore(app(), 0).setValue(50, "3");
		post(TELEGRAM, "Anna", "See you at eight");
		Phone.run();
		assertEquals(2, Phone.spoken().size());

		// After key 49 is set to false, the next message raises the count from 2 to 3 only, so
		// just its question is spoken.
		new PrefStore(app(), 0).setValue(49, false);
		post(TELEGRAM, "Ben", "Running late");
		Phone.run();
		assertEquals(3, Phone.spoken().size());
	}

	@Test
	public void autoReplyAnswersAReadMessage() {
		Phone.setUp(91);
		new PrefStore(app(), 0).setValue(109, "1");
		// The Reply action carries a RemoteInput with key "answer". The PendingIntent is mutable
		// so the reply text can be filled into the intent when it is sent.
		RemoteInput input = new RemoteInput.Builder("answer").setLabel("Reply").build();
		PendingIntent replyIntent = PendingIntent.getBroadcast(app(), 0, new Intent("test.REPLY"),
				PendingIntent.FLAG_MUTABLE);
		Notification.Builder builder = new Notification.Builder(app()).setContentTitle("Anna").setContentText("Where are you?")
				.addAction(new Notification.Action.Builder(null, "Reply", replyIntent).addRemoteInput(input).build());
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		// No Phone.run follows: the reply broadcast is expected right after onNotificationPosted
		// returns.
		listener.onNotificationPosted(Phone.notification(TELEGRAM, builder));

		Intent sent = null;
		// Keeps the last broadcast with the test.REPLY action, and RemoteInput reads the reply
		// text from it under "answer".
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if ("test.REPLY".equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertEquals("I am driving and will answer later.",
				RemoteInput.getResultsFromIntent(sent).getCharSequence("answer").toString());
	}
}
