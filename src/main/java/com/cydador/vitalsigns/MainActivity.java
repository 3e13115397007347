/*
 * Records ten seconds of microphone audio when the start button is released, then estimates a
 * heart rate and two pressure-style figures from peaks in the samples and writes them to the text
 * views. The touch listener starts a worker thread that records and normalises samples into
 * toTransform, then posts the analysis to the UI thread, which reads that array only after the
 * worker has filled it. Starting disables the start button and enables reset; reset reverses this
 * and restores the instructions.
 */
package com.cydador.vitalsigns;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity 
{
	Button startStopButton,reset;
	TextView tv,tv1,tv2,tv3,tvv1;
	/**
	 * blockSize is 441000 samples, ten seconds at 44100 Hz mono, and it is both the read length
	 * and the array length used in the rate formula.
	 */
	int frequency = 44100,channelConfiguration = AudioFormat.CHANNEL_IN_MONO,audioEncoding = AudioFormat.ENCODING_PCM_16BIT,blockSize =441000;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startStopButton = this.findViewById(R.id.StartStopButton);
		tv = findViewById(R.id.tv);
		tv1 = findViewById(R.id.tv1);
		tv2 = findViewById(R.id.tv2);
		tv3 = findViewById(R.id.tv3);
		tvv1 = findViewById(R.id.textView);
		reset = findViewById(R.id.Reset);
		reset.setEnabled(false);	
		reset.setOnClickListener(new OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				reset.setEnabled(false);
				startStopButton.setEnabled(true);
				startStopButton.setBackgroundColor(Color.GREEN);
				tv.setText("  1.Connect the mic to the phone");
				tv1.setText("  2.Put the mic on the chest near the heart");
				tv2.setText("  3.Press the start button and don't move or talk");
				tv3.setText("  4.Wait for 10 to 12 sec for Results");
				tvv1.setText("  Vital Signs");
			}
		});
		startStopButton.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Release starts a measurement, while a press (ACTION_DOWN below) only clears the
				// display.
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					reset.setEnabled(true);
					startStopButton.setEnabled(false);
					
					// record away from the UI thread, then analyse and show the results on it
					new Thread(new Runnable()
					{
					@Override
					public void run()
					{
					/* ==============Timing==================*/
					
					try {
						double ST = System.currentTimeMillis(),st1 = 0.0;
					
					int bufferSize = AudioRecord.getMinBufferSize(frequency,channelConfiguration, audioEncoding);
					AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,channelConfiguration, audioEncoding, bufferSize);
					short[] buffer = new short[blockSize];
					double[] toTransform = new double[blockSize];
					int bufferReadResult=0;
					audioRecord.startRecording();
					// record for 10 seconds
					st1 = System.currentTimeMillis()-ST;
					// Each read writes into the same buffer from index 0, so the samples kept are
					// those of the last read, and bufferReadResult holds that read's count.
					while(st1<10000)
					{
						bufferReadResult = audioRecord.read(buffer, 0, blockSize);
						st1 = System.currentTimeMillis()-ST;
					}
					
					audioRecord.stop();
					int k=0;
					// Only the count returned by the last read is copied, so a negative error code
					// copies nothing and leaves toTransform all zeros.
					while(k<blockSize&&k<bufferReadResult)
					{
						// Dividing by 32768 maps the 16-bit range onto [-1, 1).
						toTransform[k]= buffer[k] / 32768.0; // signed 16 bit
						k++;
					}
					runOnUiThread(new Runnable()
					{
					@Override
					public void run()
					{
					double y=0,sy=0,sy1=0,sy2=0,syd1 = 1.0,syd2 = 1.0,syd1avr = 0.0,syd2avr = 0.0,symax = 0.0,symin = 0.0;
					double hr=0,hrr=0,cmin = 0,c = 0, f = 10.0/1000;
					int a = 0, n = 0, m = 0, mm = 0,n1,n2,n3,n4;
						  // c ends as the largest sample; if no sample is positive it stays 0.
						  for( int j=0;j<toTransform.length;j++)
						  {
							  if(c<toTransform[j])
							  {
								  c = toTransform[j];
							  } 
						  }
						  cmin = 0.95*c;
					// Heart Rate: lower the peak threshold step by step until a plausible rate is found
					while(n<10)
					{
					
					  a = 0;								  
					  
					  n1 = 0;
					  n2 = 0;
					  n3 = 0;
					  n4 = 0;
					  
					  sy1 = 0.0;
					  sy2 = 0.0;
					  syd1 = 1.0;
					  syd2 = 1.0;
					  syd1avr = 0.0;
					  syd2avr = 0.0;					  
					  
					// Each pass counts local maxima that are positive and at least cmin;
					// odd-numbered peaks store their amplitude in sy1 and even-numbered peaks
					// compute sy2 as the previous peak over the current one.
					int i=1;
					while(i<toTransform.length-1)
					{
						// local positive peak above the threshold
						if((toTransform[i]>0)&&(toTransform[i-1]<toTransform[i])&&(toTransform[i+1]<toTransform[i])&&(toTransform[i]>=cmin))
						{				
							a = a + 1;
							if(a%2 == 0)
							{
								sy2 = sy1/toTransform[i];
								// Only ratios strictly between 0.9 and 1.3 count: syd1 starts at
								// 1.0 and rises with each new maximum, syd2 starts at 1.0 and
								// falls with each new minimum, and each new record is added to its
								// sum and counted.
								if(sy2 > 0.9 && sy2 < 1.3)
								{
									if(syd1 < sy2)
									{
										syd1 = sy2;
										syd1avr = syd1avr + syd1; 
										n1 = n1 + 1;
									}
									else if(syd2 > sy2)
									{
										syd2 = sy2;
										syd2avr = syd2avr + syd2;
										n2 = n2 + 1;
									}									
								}
							}
							else
							{
								sy1 = toTransform[i];
								if(a > 2)
								{
									sy = sy1/sy2;
									if(sy > 0.9 && sy < 1.3)
									{
										if(sy > syd1)
										{
											syd1 = sy;
											syd1avr = syd1avr + syd1;
											n3 = n3 + 1;
										}
										else if(sy < syd2)
										{
											syd2 = sy;
											syd2avr = syd2avr + syd2;
											n4 = n4 + 1;
										}										
									}									
								}																	
							}							
						}
						i = i + 1;
					}						
					
					// With these constants y is a*60*44100/441000/2 = 3a, so 24 peaks give 72, and
					// the 60 to 100 band needs 20 to 33 peaks.
					y = (double)a*60*frequency/toTransform.length/2.0;
					if(y>=60&&y<=100)
					{
						hrr = hrr + y;
						m = m + 1;
						// Setting n to 10 ends the loop after this pass, so at most one pass is
						// accepted and m is 0 or 1.
						n = 10;
						symin = symin + syd2;
						symax = symax + syd1;
						
						if(n1 + n3 != 0)
						{
							syd1avr = syd1avr/(n1 + n3);
						}						
						if(n2 + n4 != 0)
						{
							syd2avr = syd2avr/(n2 + n4);
						}							 
						
					}
					else if(y>=12&&y<=24)
					{						
						hr = hr + y;
						mm = mm + 1;					
					}
					// Threshold schedule: pass 0 uses 0.95c, then pass 1 uses c, pass 2 uses 0.9c,
					// and so on down to pass 9 at 0.2c.
					cmin = (1.0 - n/10.0)*c;
					n = n + 1;
				}
							  
					// symin is positive once a pass is accepted, because syd2 never goes below
					// 0.9.
					if(symin>0)
					{
						symin = symin/m;
						symax = symax/m;
						
						// (x - 0.5)/(f/2) equals 200*(x - 0.5), so a ratio of 0.9 gives 80 and 1.2
						// gives 140.
						symin = (symin - 0.5)/(f/2);
						syd1avr = (syd1avr - 0.5)/(f/2);
						symax = (symax - 0.5)/(f/2);
						syd2avr = (syd2avr - 0.5)/(f/2);
					}
					
					/* formatting */
					String rmin = String.format("%.2f", symin);
					String rminavr = String.format("%.2f", syd2avr);
					String rmax = String.format("%.2f", symax);
					String rmaxavr = String.format("%.2f", syd1avr);
					
				  // m is 0 when no pass gave a rate between 60 and 100.
				  if(m > 0 )
				  {
					  tv3.setText("Results are given above");
					  tvv1.setText("  Vital Signs");
				  
					hrr = hrr/m;
					tv.setText("Heart Rate = " + hrr);
					// Both bounds are exclusive, so exactly 85 falls through to the retake branch.
					if(symin > 70 && symin < 85)
					{
						if(syd2avr > 0 && syd2avr < 100)
							tv2.setText("Daistole is Normal" + " =  " + rmin +  "                      Average " + " " + rminavr);
						else
							tv2.setText("Daistole is Normal" + " =  " + rmin);
					}
					else if(symin > 85 && symin < 100)
					{
						if(syd2avr > 0 && syd2avr < 100)
							tv2.setText("Daistole is High" + " =  " + rmin +  "                        Average " + " " + rminavr);
						else
							tv2.setText("Daistole is High" + " =  " + rmin);
					}
					else
					{
						if(syd2avr > 0 && syd2avr < 100)
							tv2.setText("Retake Daistole " + "                                        Average =" + rminavr);
						else
							tv2.setText("Retake Daistole " + " ");
					}
					// Bands are (120, 130] for normal and (130, 150] for high; anything else takes
					// the last branch.
					if(symax > 120 && symax <=130)
					{
						if(syd1avr > 0 && syd1avr < 180)
							tv1.setText("Systole is Normal" + " = " +rmax + "                         Average = " + rmaxavr);
						else
							 tv1.setText("Systole is Normal" + " = " +rmax);
					}
					else if(symax > 130 && symax <=150)
					{
						if(syd1avr < 160)
							tv1.setText("Systole is High" + " = " +rmax + "                          Average " + rmaxavr);
						else
							tv1.setText("Systole is High" + " = " +rmax);
					}
					else
					{
						if(syd1avr > 150)
							if(syd1avr < 160 )
								tv1.setText("Systole is Very High and > 150" + "                    Sy avr = " + rmaxavr );
							else
								tv1.setText("Systole is Very High and > 150");
						else
							tv1.setText("Retake Systole " + rmax + "                                   Average is " + rmaxavr);
					}
					
				  }
				  else
				  {
					tv.setText("RETAKE YOUR VITAL SIGNS");
					tv1.setText("PLACE THE MIC AT DIFFERENT LOCATION");
					tvv1.setText("   Vital Signs");
						
				  }
				
					}
					});
			}catch (Exception e) {
				// When an exception occurs nothing is posted, so the views keep the started
				// message and reset stays enabled.
				Log.e("AudioRecord", "Recording Failed");				

			}
					}
					}).start();
				}
				
				else if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					startStopButton.setBackgroundColor(Color.BLUE);
					tv.setText("");
					tv1.setText("");
					tv2.setText("");
					tv3.setText("");
					tvv1.setText("STARTED, WAIT FOR 10 SECONDS");
				}
				
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
	}
}
