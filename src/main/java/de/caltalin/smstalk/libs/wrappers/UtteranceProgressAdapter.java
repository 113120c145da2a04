package de.caltalin.smstalk.libs.wrappers;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;

/**
 * The TTS engine's progress callbacks, kept apart so that UtteranceProgressListener is only
 * loaded on API levels that have it.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public abstract class UtteranceProgressAdapter {

	public abstract void onStart(String utteranceId);

	public abstract void onDone(String utteranceId);

	public abstract void onError(String utteranceId);

	public UtteranceProgressListener getListener() {
		return new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				UtteranceProgressAdapter.this.onStart(utteranceId);
			}

			@Override
			public void onDone(String utteranceId) {
				UtteranceProgressAdapter.this.onDone(utteranceId);
			}

			@Override
			public void onError(String utteranceId) {
				UtteranceProgressAdapter.this.onError(utteranceId);
			}
		};
	}
}
