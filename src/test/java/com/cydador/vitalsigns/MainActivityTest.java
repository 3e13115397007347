/*
 * Exercises MainActivity under Robolectric by handing RecordingRun a fixed sample array as the
 * shadowed microphone, pressing and releasing Start, then polling until the results reach the
 * screen. The audio source is set before each activity is built and touched, so every measuring
 * test supplies its own recording.
 */
package com.cydador.vitalsigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void opensOnTheInstructions()
	{
		assertInstructions(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@Test
	public void measuresASteadyHeartbeat() throws Exception
	{
		// 12 beats in 10 s, each a louder sound and 0.3 s later a softer one
		short[] samples = new short[441000];
		// Beats start 36750 samples apart, which is 441000/12, so the twelve beats spread evenly
		// over the 10 s of samples at 44.1 kHz.
		for (int beat = 0; beat < 12; beat++)
		{
			samples[beat * 36750 + 100] = 32767;
			samples[beat * 36750 + 13330] = 29600;
		}
		MainActivity activity = measure(samples);
		// 24 peaks: 24*60*44100/441000/2 = 72; systole (32767/29600 - 0.5)/0.005, diastole (29600/32768 - 0.5)/0.005
		assertEquals("Heart Rate = 72.0", text(activity.tv));
		assertEquals("Systole is Normal = 121.40                         Average = 121.40", text(activity.tv1));
		assertEquals("Daistole is Normal =  80.66                      Average  80.66", text(activity.tv2));
		assertFalse(activity.startStopButton.isEnabled());
		assertTrue(activity.reset.isEnabled());
	}

	@Test
	public void asksForARetakeOnAHum() throws Exception
	{
		// 1650 equal peaks in 10 s, a 165 Hz hum: far too many for a heartbeat
		short[] samples = new short[441000];
		// Peaks sit 267 samples apart: 1650 × 267 = 440550 fits in the array, and 44100/267 gives
		// the roughly 165 Hz rate.
		for (int peak = 0; peak < 1650; peak++)
		{
			samples[peak * 267 + 1] = 32767;
		}
		MainActivity activity = measure(samples);
		assertEquals("RETAKE YOUR VITAL SIGNS", text(activity.tv));
		assertEquals("PLACE THE MIC AT DIFFERENT LOCATION", text(activity.tv1));
	}

	@Test
	public void resetBringsBackTheInstructions() throws Exception
	{
		// An all-silent recording is used here because only the state after Reset is checked, not
		// the measurement itself.
		MainActivity activity = measure(new short[441000]);
		activity.reset.performClick();
		assertInstructions(activity);
	}

	private static MainActivity measure(short[] samples) throws Exception
	{
		RecordingRun.microphone(samples);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecordingRun.touch(activity, MotionEvent.ACTION_DOWN);
		assertEquals("STARTED, WAIT FOR 10 SECONDS", text(activity.tvv1));
		RecordingRun.touch(activity, MotionEvent.ACTION_UP);
		// the release returns at once, and the screen waits for the recording
		assertEquals("STARTED, WAIT FOR 10 SECONDS", text(activity.tvv1));
		// Sleeps up to 300 × 100 ms, idling the main looper each time so the posted results get
		// applied. It stops as soon as tv holds text.
		RecordingRun.results(activity);
		return activity;
	}

	private static void assertInstructions(MainActivity activity)
	{
		assertEquals("  Vital Signs", text(activity.tvv1));
		assertEquals("  1.Connect the mic to the phone", text(activity.tv));
		assertEquals("  2.Put the mic on the chest near the heart", text(activity.tv1));
		assertEquals("  3.Press the start button and don't move or talk", text(activity.tv2));
		assertEquals("  4.Wait for 10 to 12 sec for Results", text(activity.tv3));
		// The instruction screen is the only state in which Start is enabled and Reset is
		// disabled.
		assertTrue(activity.startStopButton.isEnabled());
		assertFalse(activity.reset.isEnabled());
	}

	private static String text(TextView view)
	{
		return view.getText().toString();
	}
}
