package com.cydador.vitalsigns;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

/*
 * The start: runs MainActivity under Robolectric, with ShadowAudioRecord standing in for the phone's
 * microphone. The recording is the WAV file (16-bit mono PCM at 44.1 kHz) named by -Dmic.
 * It presses Start, releases it, waits for the results, clicks Reset, and prints the screen after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRun
{
	@Test
	public void run() throws Exception
	{
		// Run with -Dmic set to a WAV path. Without it, the path lookup throws.
		byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("mic")));
		// This skips a 44-byte header, the plain WAV layout with no extra chunks. An odd trailing
		// byte is dropped by the integer division.
		short[] samples = new short[(wav.length - 44) / 2];
		// WAV PCM samples are little-endian, whatever the host byte order.
		ByteBuffer.wrap(wav, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		microphone(samples);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print("Opened", activity);
		touch(activity, MotionEvent.ACTION_DOWN);
		print("Start pressed", activity);
		touch(activity, MotionEvent.ACTION_UP);
		print("Start released", activity);
		results(activity);
		print("Results", activity);
		activity.reset.performClick();
		print("Reset clicked", activity);
	}

	// Each read of the microphone gives the whole recording, from its start.
	static void microphone(final short[] samples)
	{
		ShadowAudioRecord.setSource(new AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
			{
				// A recording shorter than the request fills only part of the buffer, and the
				// returned count says how much.
				int count = Math.min(sizeInShorts, samples.length);
				System.arraycopy(samples, 0, audioData, offsetInShorts, count);
				return count;
			}
		});
	}

	static void touch(MainActivity activity, int action)
	{
		// Times, coordinates and meta state are all 0. Only the action matters.
		activity.startStopButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	// The release records for 10 s on its own thread, then posts the results to the UI thread.
	static void results(MainActivity activity) throws InterruptedException
	{
		// This polls up to 300 times at 100 ms, about 30 s. It ends once tv shows any text, and on
		// timeout it returns without failing.
		for (int wait = 0; wait < 300 && activity.tv.getText().length() == 0; wait++)
		{
			Thread.sleep(100);
			// This runs tasks posted to the main looper, which otherwise stay queued under
			// Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void print(String step, MainActivity activity)
	{
		System.out.println("== " + step);
		for (TextView view : new TextView[] {activity.tvv1, activity.tv, activity.tv1, activity.tv2, activity.tv3})
		{
			System.out.println(view.getText());
		}
		System.out.println("Start " + (activity.startStopButton.isEnabled() ? "enabled" : "disabled")
				+ ", Reset " + (activity.reset.isEnabled() ? "enabled" : "disabled"));
	}
}
