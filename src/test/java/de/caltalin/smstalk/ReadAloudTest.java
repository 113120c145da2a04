package de.caltalin.smstalk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;

import de.caltalin.smstalk.Services.NotificationListener;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

	@After
	public void tearDown() {
		Phone.reset();
	}

	@Test
	public void telegramMessageIsSpokenWithSenderAndText() {
		Phone.setUp(91);
		NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
		listener.onNotificationPosted(Phone.notification("org.telegram.messenger", "Anna", "See you at eight"));
		Phone.run();
		assertEquals(Arrays.asList("Message from Anna: See you at eight"), Phone.spoken());
	}
}
