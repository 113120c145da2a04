package de.caltalin.smstalk;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Messenger;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.phone.PermissionUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of the tests: what Android does for the app (starting the services it asks
 * for, installing packages, posting notifications), done through Robolectric.
 */
public class Phone {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A set-up app: permissions granted, tutorial done, active always, the given settings on.
	 */
	public static void setUp(int... enabledKeys) {
		ShadowApplication shadow = shadowOf(app());
		for (PermissionUtils.PermissionSpec spec : PermissionUtils.PermissionSpec.values()) {
			shadow.grantPermissions(PermissionUtils.toPermissionNames(new ArrayList<>(java.util.Collections.singletonList(spec))));
		}
		Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
		PrefStore store = new PrefStore(app(), 0);
		store.setValue(63, false);
		ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
		store.setBooleans(new int[] { 33, 34 }, new boolean[] { true, false });
		for (int key : enabledKeys) {
			store.setValue(key, true);
		}
	}

	/**
	 * Another app's content provider that only answers queries.
	 */
	public abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The phone's address book, empty.
	 */
	public static class Contacts extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		}
	}

	public static void install(String packageName) {
		shadowOf(app().getPackageManager()).installPackage(packageInfo(packageName));
	}

	private static PackageInfo packageInfo(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		return info;
	}

	/**
	 * A plug-in: installed with its RECEIVE permission, its service for the action answered by the
	 * given handler.
	 */
	public static void installPlugin(String packageName, String action, Handler service) {
		PackageInfo info = packageInfo(packageName);
		info.requestedPermissions = new String[] { packageName + ".PERMISSION.RECEIVE" };
		info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setPackage(packageName),
				new ComponentName(packageName, "Service"), new Messenger(service).getBinder());
	}

	public static StatusBarNotification notification(String packageName, String title, String text) {
		return notification(packageName, new Notification.Builder(app()).setContentTitle(title).setContentText(text));
	}

	public static StatusBarNotification notification(String packageName, Notification.Builder builder) {
		Notification notification = builder.setSmallIcon(android.R.drawable.ic_dialog_info).build();
		return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, 0,
				notification, Process.myUserHandle(), System.currentTimeMillis());
	}

	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

	/**
	 * Starts every service the app asked for, as Android would, and lets time pass until nothing
	 * more happens.
	 */
	public static void run() {
		for (int round = 0; round < 50; round++) {
			Intent intent;
			boolean started = false;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				start(intent);
				started = true;
			}
			// Background threads (IntentService) finish their work.
			for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			noteEngine();
			if (!started && !ShadowLooper.shadowMainLooper().isIdle()) {
				continue;
			}
			if (!started && shadowOf(app()).peekNextStartedService() == null) {
				ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
				noteEngine();
				if (shadowOf(app()).peekNextStartedService() == null) {
					return;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent) {
		if (intent.getComponent() == null) {
			return; // a plug-in's service, bound by the app and answered by the test
		}
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = running.get(type);
			if (controller == null || isStopped(controller.get())) {
				controller = Robolectric.buildService(type, intent).create();
				running.put(type, controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isStopped(Service service) {
		return shadowOf(service).isStoppedBySelf();
	}

	private static final List<TextToSpeech> engines = new ArrayList<>();
	/**
	 * While false, a new TTS engine stays unanswered, so a test can act in the middle of speech.
	 */
	public static boolean engineAnswers = true;

	/**
	 * Notes a new TTS engine and answers its start as the phone's engine does.
	 */
	private static void noteEngine() {
		TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (last != null && !engines.contains(last)) {
			engines.add(last);
			if (engineAnswers) {
				answerEngine(last);
			}
		}
	}

	/**
	 * Lets background work and the main looper run until the condition holds (at most 10 s).
	 */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	/**
	 * The phone's TTS engine is ready.
	 */
	public static void answerEngine(TextToSpeech engine) {
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	public static void reset() {
		running.clear();
		engines.clear();
		engineAnswers = true;
	}

	/**
	 * Everything the TTS engine was asked to say, in order.
	 */
	public static List<String> spoken() {
		List<String> said = new ArrayList<>();
		noteEngine();
		for (TextToSpeech tts : engines) {
			ShadowTextToSpeech shadow = shadowOf(tts);
			for (String text : shadow.getSpokenTextList()) {
				said.add(text);
			}
		}
		return said;
	}
}
