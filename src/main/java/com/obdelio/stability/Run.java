/*
 * Serves as the main menu of a CPU/GPU stability tester: each menu button either launches a test
 * activity, opens an info dialog, or runs a native linpack benchmark through StabilityService and
 * shows its MFLOPS in a dialog posted back through a Handler. onCreate also reads flags that
 * earlier runs left in the default SharedPreferences (firstrun, backgroundkilled,
 * backgroundkilledscaling, failure) and shows at most one welcome, warning or crash-report dialog,
 * clearing the flag it acted on. Static fields carry state between the activity, its anonymous
 * listeners and static helpers: self and context are set first in onCreate, and the scaling
 * dialog's seek bars write the frequency and delay choices that become intent extras. onResume
 * starts and binds the service, onDestroy finalizes, unbinds and stops it, and root commands run
 * through a su shell.
 */
package com.obdelio.stability;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Most helpers are static and reach the activity through self, so they depend on onCreate having
 * run at least once in the process.
 */
public class Run extends Activity {
    /**
     * Points at the most recently created instance. doBindService, captureLogCat and the dialog
     * builders all dereference it.
     */
    public static Run self = null;
    private static final boolean DEBUG=false;

    /**
     * Chosen in the scaling-button handler: true unless the governor list contains "userspace". It
     * is passed to TestScaling as the "ondemand" extra.
     */
    private static boolean onDemandGovernor = true;

	/**
	 * Base context captured in onCreate. The GPU dialog passes it to collectMemInfo.
	 */
	public static Context context;
	/**
	 * Frequency strings from StabilityService.getAvailableFrequencies. Seek bar progress values
	 * index into this array. Entry 0 is shown as the minimum and the last entry as the maximum.
	 */
	protected static String[] availableFrequencies;
	/**
	 * Holds the selected entry of availableFrequencies as a string. The start button parses it
	 * with Integer.parseInt only when the user confirms.
	 */
	protected static String minFrequency;
	protected static String maxFrequency;
	
	/**
	 * Set from the delay seek bar's position and sent as the "delay" extra. It starts at 15 each
	 * time the dialog opens, matching progress 1.
	 */
	protected static int switchFrequencySeconds;
	/**
	 * Kept static so the Proceed listener, created inside the same click handler, can read the
	 * radio state after the dialog is shown. It is reassigned every time the GPU dialog is built.
	 */
	private static RadioButton detailRadioButton;
	
	/**
	 * Runs one shell command as root: it starts su, writes the command and then exit to its stdin,
	 * waits for the shell to finish, and returns stdout with the final newline and anything after
	 * it removed. For example, output "1000000\n" becomes "1000000". It returns "" when su exits
	 * with status 255, when su cannot be started (IOException), or when the wait is interrupted.
	 */
	public static String executeRoot(String command) {
		InputStream re = null;
		DataOutputStream os = null;
		Process process = null;
		
		try {
			// If no su binary can be executed, exec throws IOException, which is caught below and
			// yields "".
			process = Runtime.getRuntime().exec("su");

			
			os = new DataOutputStream(process.getOutputStream());
			// The trailing exit makes the root shell terminate after the single command, so
			// waitFor below can return.
			os.writeBytes(command + "\n");

			os.writeBytes("exit\n");
			os.flush();
			// Blocks the calling thread, which for the menu buttons is the UI thread, until the
			// shell exits.
			process.waitFor();

			// The 255 exit status is checked before any output is read. In that case the output is
			// discarded and "" is returned.
			if (process.exitValue() == 255) {
				process.destroy();
				return "";
			} else {
				
				re = process.getInputStream();
				// Output is read in chunks of up to 1024 bytes, each decoded with the platform
				// default charset. Each chunk is echoed to System.out as well as appended to the
				// result.
				byte[] buffer = new byte[1024];
				int count;

				String s = "";
				
				while ((count = re.read(buffer)) != -1) {
					System.out.println(new String(buffer, 0, count));
					s = s+new String(buffer, 0, count);
				}
				
				re.close();
				process.destroy();
				
				// Cuts at the last newline. Single-line sysfs reads such as "ondemand\n" come back
				// as "ondemand".
				if (s.lastIndexOf("\n")>=0){
					s = s.substring(0, s.lastIndexOf("\n"));
				}
				return s;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (process != null)
				process.destroy();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// self and context are assigned before anything else so that the static helpers and
		// listeners created below can use them.
		self=this;
		context=this.getBaseContext();
	
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main_menu);
        
        // Loads the bundled font from the APK assets and applies it to the title and subtitle
        // views.
        Typeface tf = Typeface.createFromAsset(self.getAssets(), "font/impact.ttf");
        ((TextView) findViewById(R.id.textView1)).setTypeface(tf);
        ((TextView) findViewById(R.id.textView1sub)).setTypeface(tf);
        
        

        ((TextView) findViewById(R.id.textView1sub)).setText("[native library: "+getArch()+"]");

        // disable multicore button on single core devices
        if (StabilityService.getNumCores()<2){
        	((Button) findViewById(R.id.button5)).setEnabled(false);
        }

        ((Button)findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			
			// Starts the classic test activity directly. No settings are collected first.
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Run.this, TestClassic.class);
				Run.this.startActivity(myIntent);
				
			}
		});

        ((Button)findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
			
			// Builds the CPU+GPU detail-level dialog. The default detail level depends on whether
			// TestGPU has already been loaded in this process.
			@Override
			public void onClick(View v) {
				View view = View.inflate(self, R.layout.gpu_radio, null);
		        
		        // The full_details radio button is the only one consulted later. Low details is
		        // implied when it is unchecked.
		        detailRadioButton = ((RadioButton) view.findViewById(R.id.full_details));
				// On first use, the default choice comes from total RAM and screen size. Once
				// TestGPU is loaded, both radios are disabled and show the level in force, because
				// changing it requires a restart.
				if (!TestGPU.isLoaded){
					
					// Reads entry 0, expected to be the MemTotal pair, as bytes and divides by
					// 1024 twice to get MiB. For example, 512000 kB becomes 524288000 bytes, which
					// is 500 MiB. If MemTotal was not found, the value -1 reaches both tests and
					// neither is met.
					ArrayList<String[]> memInfo = collectMemInfo(context);
					Log.i("StabilityTest", "device total memory: " + (Long.parseLong(memInfo.get(0)[1]) / 1024L / 1024L));
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					
					// Full details for at least 300 MiB combined with a display side of at least
					// 800 px. A 350 MiB device with a 480x800 screen qualifies; the same device
					// with 480x320 does not.
					if ((Long.parseLong(memInfo.get(0)[1]) / 1024L / 1024L >= 300 && 
							(displaymetrics.widthPixels >= 800 || displaymetrics.heightPixels >= 800))) {
						detailRadioButton.setChecked(true);
					}
					// 400 MiB or more selects full details regardless of screen size. Otherwise
					// the layout's default radio state stands.
					if (Long.parseLong(memInfo.get(0)[1]) / 1024L / 1024L >= 400) {
						detailRadioButton.setChecked(true);
					}
					
				} else {
					((RadioButton) view.findViewById(R.id.full_details)).setEnabled(false);
					((RadioButton) view.findViewById(R.id.low_details)).setEnabled(false);
					// Reflects the choice made when TestGPU was first started in this process.
					if (TestGPU.lowDetails) {
						((RadioButton) view.findViewById(R.id.low_details)).setChecked(true);
					} else {
						((RadioButton) view.findViewById(R.id.full_details)).setChecked(true);
					}
					((TextView)view.findViewById(R.id.text2)).setText("* Please restart StabilityTest to change the detail level!");
				}
		        
		        AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
		        ad.setIcon(R.drawable.icon_cpugpu_small);
		        ad.setTitle("CPU+GPU Stability Test");
		        ad.setView(view);
		        ad.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
		        	
		        						// lowDetails is written before startActivity so that
		        						// TestGPU sees the chosen level when it starts.
		        						public void onClick(DialogInterface dialog, int arg1) {
		        							dialog.dismiss();
											if (detailRadioButton.isChecked()) {
												TestGPU.lowDetails = false;
											} else {
												TestGPU.lowDetails = true;
											}
		        			
		        							Intent myIntent = new Intent(Run.this, TestGPU.class);
		        							Run.this.startActivity(myIntent);
		        						}
	});
		        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                    }
		        });
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                        dialog.dismiss();
		                }
		        });
		        ad.show();
		        
			}
		});


        ((Button)findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {

			// Sets up the scaling test. It reads cpu0's current limits and governor through root,
			// checks that a usable governor exists, and then shows a dialog for picking the
			// frequency range and switch delay.
			public void onClick(View v) {
				String maxFrequencyString = executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
				String minFrequencyString = executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
				String governorString = executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
				
				// The failure paths of executeRoot return the empty literal, which sends control
				// to the root-required dialog at the end.
				if (maxFrequencyString != "" && minFrequencyString != "") {
					//scaling is available on this system
					
					int currentMinMhz = Integer.parseInt(minFrequencyString)/1000;
					// The sysfs values are in kHz, so dividing by 1000 gives MHz; for example,
					// 1000000 kHz is 1000 MHz. Integer.parseInt throws NumberFormatException if
					// the shell returned anything non-numeric.
					int currentMaxMhz = Integer.parseInt(maxFrequencyString)/1000;
					// Reset on every click so that a previous device reading does not carry over.
					// The check below may set it to false.
					onDemandGovernor = true;
					
					String availableGovernors = executeRoot("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

					// The test proceeds if either governor name appears anywhere in the
					// space-separated list. A contains match also accepts any governor name that
					// includes one of these words.
					if (availableGovernors.contains("ondemand") || availableGovernors.contains("userspace")) {
						//ONDEMAND or USERSPACE governor selectable, continue with scaling test
						
						if (availableGovernors.contains("userspace")) {
							//prefer the userspace governor if available
							onDemandGovernor = false;
						}
						
						// A null result means the frequency table could not be obtained. In that
						// case no dialog is shown and the click does nothing further.
						availableFrequencies = StabilityService.getAvailableFrequencies();
						
						if (availableFrequencies!=null) {
						
							// The dialog's labels show each entry divided by 1000 with integer
							// division, so 245760 is shown as 245 MHz. Math.round then only
							// receives a whole number.
							final Dialog dialog = new Dialog(v.getContext(), android.R.style.Theme_Dialog);
							
							LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
					        final View view =inflater.inflate(R.layout.scaling_selection, null);
							((TextView)view.findViewById(R.id.textInfo)).setText("Hint: Scaling not working correctly? - Please check your dmesg for possible thermal throttle messages, especially OMAP SoCs are affected. Also make sure your kernel actually allows setting all frequencies with a 3rd party oc tool (Tegra affected).\n\nScaling CPU Test might use a different CPU governor to adjust frequencies than you selected for your phone.\n\nYour current cpu governor \""+governorString+"\" will be restored if StabilityTest does not crash during the tests.\n\nStabilityTest will periodically scale between the frequencies you can select below (min: "+Math.round(Integer.valueOf(availableFrequencies[0])/1000)+" MHz, max: "+Math.round(Integer.valueOf(availableFrequencies[availableFrequencies.length-1])/1000)+"MHz).\n\nIt is strongly advised to start your favourite overclocking tool like SetVSel or SetCPU afterwards and check if the correct governor & min/max frequencies are still selected!\n\nPlease refrain from using overclocking tools while running this test, it might mess up your frequency settings!");
							
							((TextView)view.findViewById(R.id.textView2)).setText("Minimum Frequency ("+Math.round(Integer.valueOf(availableFrequencies[0])/1000)+" MHz)");
							// The initial selections match the initial seek bar positions:
							// seekBar1 starts at 0, and seekBar2 is moved to the last index.
							minFrequency = availableFrequencies[0];
							
							((TextView)view.findViewById(R.id.textView3)).setText("Maximum Frequency ("+Math.round(Integer.valueOf(availableFrequencies[availableFrequencies.length-1])/1000)+" MHz)");
							maxFrequency = availableFrequencies[availableFrequencies.length-1];
	
							((SeekBar)view.findViewById(R.id.seekBar1)).setMax(availableFrequencies.length-1);
							((SeekBar)view.findViewById(R.id.seekBar2)).setMax(availableFrequencies.length-1);
							((SeekBar)view.findViewById(R.id.seekBar2)).setProgress(availableFrequencies.length-1);
							((SeekBar)view.findViewById(R.id.seekBar3)).setMax(9);
							((SeekBar)view.findViewById(R.id.seekBar3)).setProgress(1);
							((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (15 sec)");
							// Matches seekBar3's starting progress of 1, so the label, the field
							// and the slider agree before any touch.
							switchFrequencySeconds = 15;
	
							
							((SeekBar)view.findViewById(R.id.seekBar1)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
								
								 // Each slider step selects the frequency at that index of the
								 // table. The slider's maximum was set to length-1, so progress
								 // stays in bounds.
								 public void onProgressChanged(SeekBar arg0, int progress, boolean arg2){
								    ((TextView)view.findViewById(R.id.textView2)).setText("Minimum Frequency ("+Math.round(Integer.valueOf(availableFrequencies[progress])/1000)+" MHz)");
								    minFrequency = availableFrequencies[progress];
								 }
								 public void onStartTrackingTouch(SeekBar arg0){}
								 public void onStopTrackingTouch(SeekBar arg0){}
								});
							
							((SeekBar)view.findViewById(R.id.seekBar3)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
								
								 // Maps the ten delay positions 0..9 to 5, 15, 30, 60, 120, 300,
								 // 600, 1200, 1800 and 3600 seconds. Position 3, for example, sets
								 // 60 and the label "1 min".
								 public void onProgressChanged(SeekBar arg0, int progress, boolean arg2){
									 switch (progress) {
									 case 0:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (5 sec)");
										 switchFrequencySeconds = 5;
										 break;
									 case 1:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (15 sec)");
										 switchFrequencySeconds = 15;
										 break;
									 case 2:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (30 sec)");
										 switchFrequencySeconds = 30;
										 break;
									 case 3:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (1 min)");
										 switchFrequencySeconds = 60;
										 break;
									case 4:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (2 min)");
										 switchFrequencySeconds = 120;
										 break;
									case 5:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (5 min)");
										 switchFrequencySeconds = 300;
										 break;
									case 6:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (10 min)");
										 switchFrequencySeconds = 600;
										 break;
									case 7:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (20 min)");
										 switchFrequencySeconds = 1200;
										 break;
									case 8:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (30 min)");
										 switchFrequencySeconds = 1800;
										 break;
									case 9:
										 ((TextView)view.findViewById(R.id.textView4)).setText("Frequency Switch Delay (60 min)");
										 switchFrequencySeconds = 3600;
										 break;
					
									}
								 }
								 public void onStartTrackingTouch(SeekBar arg0){}
								 public void onStopTrackingTouch(SeekBar arg0){}
									});
							
							((SeekBar)view.findViewById(R.id.seekBar2)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
								
								 // Mirrors the minimum slider. The two sliders are independent, so
								 // the minimum can end up above the maximum until the check at
								 // start.
								 public void onProgressChanged(SeekBar arg0, int progress, boolean arg2){
								    ((TextView)view.findViewById(R.id.textView3)).setText("Maximum Frequency ("+Math.round(Integer.valueOf(availableFrequencies[progress])/1000)+" MHz)");
								    maxFrequency = availableFrequencies[progress];
								 }
								 public void onStartTrackingTouch(SeekBar arg0){}
								 public void onStopTrackingTouch(SeekBar arg0){}
								});
							
							((Button)view.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
								// Cancel closes the dialog without touching the selections. They
								// are re-initialised the next time the dialog opens.
								public void onClick(View v) {
									dialog.cancel();
								}
							});
							
							((Button)view.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
								// Rejects an inverted range numerically. For example, min
								// "1000000" against max "245760" shows a toast and leaves the
								// dialog open. An equal min and max is accepted.
								public void onClick(View v) {
									if (Integer.parseInt(minFrequency) > Integer.parseInt(maxFrequency)) {
										Toast.makeText(v.getContext(), "Minimum scaling frequency muss be less or equal to the maximum scaling frequency.", Toast.LENGTH_LONG).show();
									} else {
										dialog.cancel();
										Intent myIntent = new Intent(Run.this, TestScaling.class);
					                    
					                    // TestScaling reads these four extras by name: the
					                    // governor flag, the min and max frequency strings, and
					                    // the delay in seconds.
					                    myIntent.putExtra("ondemand", onDemandGovernor);
					                    myIntent.putExtra("min", minFrequency);
					                    myIntent.putExtra("max", maxFrequency);
					                    myIntent.putExtra("delay", switchFrequencySeconds);
					                    Run.this.startActivity(myIntent);
									}
								}
							});
							
						    // The dialog can be dismissed with back or by touching outside it.
						    // Neither path starts the test.
						    dialog.setTitle("Scaling Test");
						    dialog.setCancelable(true);
						    dialog.setCanceledOnTouchOutside(true);
						    dialog.setContentView(view);
							dialog.show();
						}
					} else {
						//neither ONDEMAND nor USERSPACE available - abort
						
						
						AlertDialog.Builder builder = new AlertDialog.Builder(self);
						// Shows the raw governor list read from sysfs so the user can see what the
						// kernel offers.
						builder.setMessage("Scaling CPU Test requires a kernel with either \"ondemand\" or \"userspace\" CPU governor support!\n\nSupported by your kernel: "+availableGovernors)
						       .setCancelable(false)
						       .setNegativeButton("Abort", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					//frequencies could not be read (no root)
					
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					// Reached when the frequency reads produced the empty result, which the code
					// treats as missing root access.
					builder.setMessage("StabilityTest needs root to perform a scaling cpu test!")
					       .setCancelable(false)
					       .setNegativeButton("Abort", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		
        // Receives the benchmark result from StabilityService.linpackTest. arg1 is the core count
        // and arg2 a scaled score. The Handler is created on the UI thread in onCreate, so
        // handleMessage runs there and may build dialogs.
        final Handler linpackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// The first division is integer division and the last is float. For example, arg2
            	// = 123456 gives 123456/100 = 1234 and then 123.4 MFLOPS; the digits dropped by
            	// the first step are lost.
            	float mflops = msg.arg2 / 100 / 10.0F;
            	
            	// Closes the "Calculating" dialog opened by the button. Any exception is ignored,
            	// for example when progressDialog is still null.
            	try{progressDialog.dismiss();}catch(Exception e){}
            	
    			AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
    			
    			View view = View.inflate(self, R.layout.about, null);
    	        TextView textView = (TextView) view.findViewById(R.id.TextView01);
    	        textView.setMovementMethod(LinkMovementMethod.getInstance());
    	        textView.setText("The result is usually a lot higher than in java based linpack tests!\nStabilityTest as of version 2.7 supports the following architectures natively: ARMv5TE, ARMv7-A, ARMv7-A + NEON, MIPS, INTEL X86.\n\nYour detected architecture: "+getArch());
		        
    			ad.setIcon(R.drawable.icon);
				// Chooses the singular title when the result came from one core.
				if (msg.arg1==1){
					ad.setTitle("CPU MFLOPS (1 core): "+mflops);
				} else {
					ad.setTitle("CPU MFLOPS ("+msg.arg1+" cores): "+mflops);
				}
				ad.setView(view);
		        // The Close button needs no body, because AlertDialog dismisses itself when a
		        // button is pressed.
		        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
       			
      			  public void onClick(DialogInterface dialog, int arg1) {
				 }});
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                }
		        });
		        ad.show();   
		        
				
            }
        };
        
	    

        
        ((Button)findViewById(R.id.button4)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// progressDialog is assigned before the test starts so that the handler can
				// dismiss it when the result message arrives. Passing false runs the single-core
				// variant.
				progressDialog=ProgressDialog.show(self, "", "Calculating (up to 60 secs)...", true);
				//Will execute linpack test on 1 core (MFLOPS1)
				StabilityService.linpackTest(linpackHandler, false);
				
				
			}
		});

        ((Button)findViewById(R.id.button5)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same flow as the single-core button, but passing true runs the test on all
				// cores. This button is disabled on devices with fewer than two cores.
				progressDialog=ProgressDialog.show(self, "", "Calculating (up to 60 secs)...", true);
				//Will execute linpack test on all available cores (MFLOPSn)
				StabilityService.linpackTest(linpackHandler, true);
			}
		});
        
        ((Button)findViewById(R.id.button6)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the app's store listing. Any exception, such as no installed activity
				// handling the URI scheme, is ignored, so the click then does nothing.
				try {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=com.obdelio.stability"));
						startActivity(intent);
				} catch (Exception e){
					//do nothing 
				}
			}
		});
        

       
        
        ((Button)findViewById(R.id.button7)).setOnClickListener(new View.OnClickListener() {
			
			// Same pattern as the listing button, but for a publisher search.
			@Override
			public void onClick(View v) {
				try {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://search?q=pub:samplepublisher"));
						startActivity(intent);
				} catch (Exception e){
					//do nothing 
				}
			}
		});
        
        
        ((ImageButton)findViewById(R.id.infobutton1)).setOnClickListener(new View.OnClickListener() {
			
			// This and the following info buttons each inflate the shared about layout with fixed
			// text. LinkMovementMethod makes any links in the text clickable.
			@Override
			public void onClick(View arg0) {
				
				View view = View.inflate(self, R.layout.about, null);
				TextView textView = (TextView) view.findViewById(R.id.TextView01);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText("This is the classic stability test which constantly runs at maximum cpu speed.\n\nIt is usually sufficient to check device stability and does not require root permissions.\n\nPress back to finish a running test and return to main menu.");
		        
				AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
		        ad.setIcon(R.drawable.icon_classic_small);
		        ad.setTitle("Classic Stability Test");
		        ad.setView(view);
		        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int arg1) {
		        				dialog.dismiss();
		        			}
		        });
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	dialog.dismiss();
		                }
		        });
		        ad.show();
			}
		});
        

        
        ((ImageButton)findViewById(R.id.infobutton2)).setOnClickListener(new View.OnClickListener() {
			
			// Info dialog for the CPU+GPU test. It uses the same icon as that test's detail
			// dialog.
			@Override
			public void onClick(View arg0) {
				
				View view = View.inflate(self, R.layout.about, null);
				TextView textView = (TextView) view.findViewById(R.id.TextView01);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText("This test can be used to stresstest both CPU and GPU of your SoC.\n\nIt is running the classic CPU stability test in background while rendering a heavy static 3d scene with approx. 20k triangles, high resolution textures and several light sources.\n\nThe rendering output is being read from framebuffer and checked for accuracy. This tends to cause significant lags and does not reflect your device's 3d performance.\n\nSome devices suffer from incomplete opengl es 1.1 implementations. The MSM7225 renderer for example produces artifacts which are not counted towards \"gpu rendering errors\". ");
				AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
		        ad.setIcon(R.drawable.icon_cpugpu_small);
		        ad.setTitle("CPU+GPU Stability Test");
		        ad.setView(view);
		        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int arg1) {
		        				dialog.dismiss();
		        			}
		        });
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	dialog.dismiss();
		                }
		        });
		        ad.show();
				
			}
		});
        
        
        ((ImageButton)findViewById(R.id.infobutton3)).setOnClickListener(new View.OnClickListener() {
			
			// Info dialog for the scaling test. The button that starts the test is set up
			// separately above.
			@Override
			public void onClick(View arg0) {

				
				View view = View.inflate(self, R.layout.about, null);
				TextView textView = (TextView) view.findViewById(R.id.TextView01);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText("This is an advanced stability test which requires root permissions.\nIt periodically changes your clockspeed between the frequencies set for the ondemand governor.\n\nIt it quite useful to detect instabilities after undervolting or underclocking your device.\n\nPlease read the initial warning popup carefully!\n\nPress back to finish a running test and return to main menu.");
				AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
		        ad.setIcon(R.drawable.icon_scaling_small);
		        ad.setTitle("Scaling Stability Test");
		        ad.setView(view);
		        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int arg1) {
		        				dialog.dismiss();
		        			}
		        });
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	dialog.dismiss();
		                }
		        });
		        ad.show();
			}
		});
        
        
        ((ImageButton)findViewById(R.id.infobutton4)).setOnClickListener(new View.OnClickListener() {
			
			// The single-core MFLOPS info dialog shows the same body text as the all-cores one
			// below; only the icon and title differ.
			@Override
			public void onClick(View arg0) {
				
				View view = View.inflate(self, R.layout.about, null);
				TextView textView = (TextView) view.findViewById(R.id.TextView01);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText("This runs linpackc natively on all detected cores simultaneously and returns the total MFLOPS (million floating point operations per second) achieved by all cores. The result is usually lower than \"single core MFLOPS * number of cores\" as performance does not scale linear. \n\nAttention: This test roughly takes 10 to 60 seconds depending on your CPU and cannot be aborted!\n\nHint: This test is optimized for various architectures and extensions and tends to run significantly faster than java based linpack tests.");
				
				AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
		        ad.setIcon(R.drawable.icon_mflops_small);
		        ad.setTitle("Raw CPU MFLOPS");
		        ad.setView(view);
		        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int arg1) {
		        				dialog.dismiss();
		        			}
		        });
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	dialog.dismiss();
		                }
		        });
		        ad.show();
			}
		});
        

        
        ((ImageButton)findViewById(R.id.infobutton5)).setOnClickListener(new View.OnClickListener() {
			
			// Info dialog for the all-cores MFLOPS run started by the button above.
			@Override
			public void onClick(View arg0) {
				
				View view = View.inflate(self, R.layout.about, null);
				TextView textView = (TextView) view.findViewById(R.id.TextView01);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText("This runs linpackc natively on all detected cores simultaneously and returns the total MFLOPS (million floating point operations per second) achieved by all cores. The result is usually lower than \"single core MFLOPS * number of cores\" as performance does not scale linear. \n\nAttention: This test roughly takes 10 to 60 seconds depending on your CPU and cannot be aborted!\n\nHint: This test is optimized for various architectures and extensions and tends to run significantly faster than java based linpack tests.");
				
				
		        AlertDialog.Builder ad = new AlertDialog.Builder(self)  {
		        };
		        ad.setIcon(R.drawable.icon_mflops_m_small);
		        ad.setTitle("Raw CPU MFLOPS (all cores)");
		        ad.setView(view);
		        ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int arg1) {
		        				dialog.dismiss();
		        			}
		        });
		        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	dialog.dismiss();
		                }
		        });
		        ad.show();
			}
		});
       

        
        
        
        
        
        //first launch -> welcome screen
        if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getBoolean("firstrun", true)){
			// The flag is written false before the welcome dialog is shown, so the dialog appears
			// only once per install. Because this branch comes first, no other startup dialog
			// appears on the first run.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			editor.putBoolean("firstrun", false);
			editor.commit();
			
			View view = View.inflate(this, R.layout.about, null);
			TextView textView = (TextView) view.findViewById(R.id.TextView01);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(R.string.welcome_text);
			AlertDialog.Builder ad = new AlertDialog.Builder(this)  {
			};
			ad.setIcon(R.drawable.icon);
			ad.setTitle(getString(R.string.welcome_title));
			ad.setView(view);
			ad.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int arg1) {
					dialog.dismiss();
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			ad.show();
			
			
			
		//background process was killed while test was running
        } else if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getBoolean("backgroundkilled", false)){
    			// Clears the flag before showing the warning so the message is shown once. The
    			// flag itself is set outside this class.
    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
    			editor.putBoolean("backgroundkilled", false);
    			editor.commit();
        	
    			
            AlertDialog.Builder builder = new AlertDialog.Builder(self);
            builder.setMessage("StabilityTest was killed by a taskkiller or android.\nThis can happen if you run short of memory while stress-testing in the background.\nPlease keep StabilityTest in the foreground to get accurate results.")
                   .setCancelable(false)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
			
			
			
			
			
		//background process was killed while scaling-test was running - governor settings may not be restored
        } else if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getBoolean("backgroundkilledscaling", false)){
			// Same as the previous branch, but for a run killed during the scaling test. The extra
			// warning tells the user to check governor settings that may not have been restored.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			editor.putBoolean("backgroundkilledscaling", false);
			editor.commit();
    	
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(self);
	        builder.setMessage("StabilityTest was killed by a taskkiller or android.\nThis can happen if you run short of memory while stress-testing in the background.\nPlease keep StabilityTest in the foreground to get accurate results.\n\nWarning: Check your governor and frequencies, they might not have been restored to defaults!")
	               .setCancelable(false)
	               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        AlertDialog alert = builder.create();
	        alert.show();
			
			
			
		//last run was not successfull
        } else if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getBoolean("failure", false)){
			// onCreate runs before onResume, which resets "failure" to false. This is why the flag
			// must be read and cleared here.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			editor.putBoolean("failure", false);
			editor.commit();
			// Writes the current error-level logcat to "lastlog" before the report text below
			// reads it.
			captureLogCat();
			
			View view = View.inflate(this, R.layout.about, null);
			TextView textView = (TextView) view.findViewById(R.id.TextView01);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			// A gpasses value of 0 or more means the failed run was a CPU+GPU test; -1 is the
			// default when the key is absent. The key is removed after building the report so that
			// later reports fall back to the core-count branches.
			if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("gpasses", -1)>=0){
				//cpu+gpu failed
				if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0").matches("0")){
					// "0" in bogomips (exact match, since matches() tests the whole string)
					// selects the frequency line instead. Temperature is stored in tenths of a
					// degree, so 452 is shown as 45.2°C.
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"frequency: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("frequency", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (cpu): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (gpu): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("gpasses", 0)+"\n# gpu errors: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("gfailures", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				} else {
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"bogomips: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (cpu): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (gpu): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("gpasses", 0)+"\n# gpu errors: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("gfailures", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				}
				editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
				editor.remove("gpasses");
				editor.commit();
			} else if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)<=1) {
				//single core crash
				if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0").matches("0")){
					// Also taken when "cores" is missing, because the default 0 satisfies the
					// check. Only core 1 and RAM pass counts are shown.
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"frequency: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("frequency", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (core 1): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (ram): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("rpasses", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				} else {
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"bogomips: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (core 1): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (ram): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("rpasses", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				}
			} else if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)==4) {
				//quadcore
				if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0").matches("0")){
					// Exactly four cores lists the pass counts for cores 1 to 4.
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"frequency: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("frequency", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (core 1): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (core 2): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes2", 0)+"\n# passed test runs (core 3): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes3", 0)+"\n# passed test runs (core 4): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes4", 0)+"\n# passed test runs (ram): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("rpasses", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				} else {
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"bogomips: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (core 1): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (core 2): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes2", 0)+"\n# passed test runs (core 3): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes3", 0)+"\n# passed test runs (core 4): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes4", 0)+"\n# passed test runs (ram): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("rpasses", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				}
			} else {
				//any other core count: report the first two cores
				if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0").matches("0")){
					// Two, three, or five or more cores report only passes and passes2.
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"frequency: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("frequency", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (core 1): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (core 2): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes2", 0)+"\n# passed test runs (ram): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("rpasses", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				} else {
					textView.setText (getText(R.string.crash_text) + "cores: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("cores", 0)+"\n"+"bogomips: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("bogomips", "0")+"\n"+"load: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("load", "0")+"\n\n"+"temperature: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("temperature", 0)/10.0f+"°C"+"\n\n# passed test runs (core 1): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes", 0)+"\n# passed test runs (core 2): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("passes2", 0)+"\n# passed test runs (ram): "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getInt("rpasses", 0)+"\nruntime: "+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("runtime", "00:00:00")+"\n\n\nsystem log:\n\n"+PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getString("lastlog", "emtpy")+"\n");
				}
			}
			
			// The crash dialog's E-Mail button sends the assembled text, including the log, as the
			// mail body.
			AlertDialog.Builder ad = new AlertDialog.Builder(this)  {
			};
			ad.setIcon(R.drawable.icon);
			ad.setTitle(getString(R.string.crash_title));
			ad.setView(view);
			ad.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int arg1) {
					dialog.dismiss();
				}
			});
			ad.setPositiveButton("E-Mail", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int arg1) {
			        // Sends the report through ACTION_SEND wrapped in a chooser. The recipient
			        // array holds one empty string, so the recipient field starts blank.
			        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			        emailIntent.setType("plain/text");
			        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
			                new String[] { "" });
			        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
			                "StabilityTest Crash Report");
			        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, textView.getText());
			        self.startActivity(Intent.createChooser(emailIntent, "Send report as mail"));
				}
			});
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			ad.show();
        }
        

	}
	
	/**
	 * Back finishes the activity and then kills this app's process, which also ends any static
	 * state and running test work in that process. All other keys return false and are left
	 * unhandled here.
	 */
	public boolean onKeyDown(int keyCode,
            KeyEvent event) {
        boolean result = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			
            result = true;
        }
        return result;
        
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // The menu resource supplies the about item handled below.
            getMenuInflater().inflate(R.menu.menu, menu);
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            // Shows the about text in the same layout as the info dialogs and consumes the
            // selection.
            case R.id.about:
        			View view = View.inflate(this, R.layout.about, null);
        			TextView textView = (TextView) view.findViewById(R.id.TextView01);
        			textView.setMovementMethod(LinkMovementMethod.getInstance());
        			textView.setText(R.string.about_text);
                    AlertDialog.Builder ad = new AlertDialog.Builder(this)  {
        		        };
        		    ad.setIcon(R.drawable.icon);
                    ad.setTitle(getString(R.string.menu_about));
                    ad.setView(view);
                    ad.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int arg1) {
                    			 }});
                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                            }
                    });
                    ad.show();
                    
                    return true;
            default:
                    // Other items go to the framework's default handling.
                    return super.onOptionsItemSelected(item);
            }
    }
	

    
    @Override
    public void onPause() {
    	super.onPause();


    }
    
    
   
	
    @Override
	public void onDestroy() {
		// Disconnects first, then stops the service explicitly. doBindService also started it with
		// startService, so unbinding alone would leave it running.
		super.onDestroy();
		disconnectService();
		// The explicit package and class name make the intent resolve to StabilityService
		// directly.
		Intent i=new Intent("com.obdelio.stability.StabilityService");
		i.setClassName("com.obdelio.stability", "com.obdelio.stability.StabilityService");
		self.stopService(i);
	}



	@Override
	public void onResume() {
		// Runs after onCreate and after every return from a test activity.
		Log.i("StabilityTest", "onResume");
		super.onResume();
		// Rebinds on every resume. doBindService unbinds any earlier connection first, so bindings
		// do not pile up.
		connectService();
		
		// The failure flag is cleared on each resume. Only the onCreate that ran just before this
		// sees a failure left by a previous process.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
		editor.putBoolean("failure", false);
		editor.commit();
		
		// Stops any CPU test still running in the service once the menu is in front again.
		StabilityService.stopCPUTest();
		
		// The OpenGL out-of-memory flag produces one toast and is then cleared.
		if (PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).getBoolean("outofmemory", false)){
			Toast.makeText(this, "OutOfMemoryError in OpenGL thread - please restart StabilityTest and retry with low details!", Toast.LENGTH_LONG).show();
			editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			editor.putBoolean("outofmemory", false);
			editor.commit();
		}

	}
	
	/**
	 * Binding is asynchronous: stabilityService stays null until onServiceConnected runs, and is
	 * reset to null if the connection drops.
	 */
	class stabilityServiceConnection implements ServiceConnection {
	    public void onServiceConnected(ComponentName className, IBinder boundService ) {
	      stabilityService = ((StabilityService.LocalBinder)boundService).getService();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	    	stabilityService = null;
	    }
	    
	    public boolean sIsServiceConnected() {
	    	return false;
	    }
	};
	
	
	/**
	 * Instance field shared by both benchmark buttons and the linpack handler. The latest dialog
	 * opened is the one the handler dismisses.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The native methods are bound to the stabilitytest library, which the static block below
	 * loads when the class is initialised.
	 */
	static native boolean memcpyTest(int arr_size);
	
	static native boolean checkPrime(int a);
	
	static native int linpackc();
	
	
	
	static native String getArch();
	   
	
	
	// load the native stabilitytest library
	static {
		// Runs once when Run is first initialised, before any of its static methods or onCreate
		// can run, so getArch and the tests can be called directly. If the library cannot be
		// found, loadLibrary throws UnsatisfiedLinkError.
		System.loadLibrary("stabilitytest");
	}
	

	private static native void testFunc(String input);
	
	/**
	 * Dumps the error-level logcat with -d, which prints the buffer and exits, and stores the full
	 * text under "lastlog". On IOException nothing is written and any earlier "lastlog" value
	 * stays. Requires self to be set.
	 */
	public static void captureLogCat() {
		  BufferedReader reader = null;
		  try {
		    // dump the error-level logcat entries
		    Process mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d","*:E"});
		    reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()), 8192);
		    StringBuilder log = new StringBuilder();
		    String line;
		    // Lines are rejoined with the platform line separator, because readLine strips the
		    // original line endings.
		    String newLine = System.getProperty("line.separator");
		    while ((line = reader.readLine()) != null) {
		    	log.append(line);
		    	log.append(newLine);
		    }
		    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext()).edit();
			editor.putString("lastlog", log.toString());
			editor.commit();
		  } catch (IOException e) {
		  } finally {
		    if (reader != null) {
		      try {
		        reader.close();
		      } catch (IOException e) {
		      }
		    }
		  }
		}
	

	/**
	 * Set true as soon as bindService is called, not when the connection is actually established.
	 */
	public static boolean isServiceBound=false;
	public static StabilityService stabilityService;
	private static stabilityServiceConnection serviceConnection;
	
	/**
	 * Fixed order: drop any old binding, clear the service reference, create a fresh connection,
	 * then start and bind the service. Starting it first keeps it alive across unbind until
	 * onDestroy calls stopService.
	 */
	static void doBindService() {
		doUnbindService();
		stabilityService=null;
		serviceConnection = self.new stabilityServiceConnection();
		Intent i=new Intent("com.obdelio.stability.StabilityService");
		i.setClassName("com.obdelio.stability", "com.obdelio.stability.StabilityService");
		self.startService(i);
		self.bindService (i, serviceConnection, BIND_AUTO_CREATE);
		isServiceBound=true;
    }


 
    /**
     * Unbinds only when this class recorded a binding. Calling unbindService without one would
     * throw.
     */
    static void doUnbindService() {
        if (isServiceBound) {
            // Detach our existing connection.
        	self.unbindService(serviceConnection);
        	isServiceBound=false;
        }
    }
    
    /**
     * Finalizing and unbinding each have their own try, so an exception in finalizeService does
     * not prevent the unbind.
     */
    public static void disconnectService(){
		if (isServiceBound) {
			try{
				StabilityService.finalizeService();
			}catch(Exception e){}
	        try{
	        	doUnbindService();   
	        }catch(Exception e){}
		}
	}
	
	/**
	 * Any exception from binding is discarded. The menu still works, but stabilityService may
	 * remain null.
	 */
	public static void connectService(){
		try{
		doBindService();
		}catch(Exception e){}
	}
	

	/**
	 * Scans /proc/meminfo for the first line of six fields and parses each one, but the returned
	 * list holds only a "MemTotal" entry with its byte count as a decimal string. On any exception
	 * the list comes back empty.
	 */
	static private ArrayList<String[]> collectMemInfo(Context applicationContext) {
	    ArrayList<String[]> data = new ArrayList<String[]>();
	    
	    BufferedReader r = null;
	    try {
	        r = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);
	        
	        String totalMsg = null;
	        String freeMsg = null;
	        String buffersMsg = null;
	        String cachedMsg = null;
	        String swapTotalMsg = null;
	        String swapFreeMsg = null;
	        
	        String line = null;
	        
	        while ((line = r.readLine()) != null) {
	            // The null checks keep the first line that matches each prefix.
	            // startsWith("Cached") does not match a "SwapCached" line, because the prefix must
	            // begin the line.
	            if (totalMsg == null && line.startsWith("MemTotal")) {
	                totalMsg = line;
	            } else if (freeMsg == null && line.startsWith("MemFree")) {
	                freeMsg = line;
	            } else if (buffersMsg == null && line.startsWith("Buffers")) {
	                buffersMsg = line;
	            } else if (cachedMsg == null && line.startsWith("Cached")) {
	                cachedMsg = line;
	            } else if (swapTotalMsg == null && line.startsWith("SwapTotal")) {
	                swapTotalMsg = line;
	            } else if (swapFreeMsg == null && line.startsWith("SwapFree")) {
	                swapFreeMsg = line;
	            }
	            
	            // Stops reading as soon as all six lines have been seen, instead of reading the
	            // whole file.
	            if ((totalMsg != null) && (freeMsg != null) && (buffersMsg != null) && (cachedMsg != null) && (swapTotalMsg != null) && (swapFreeMsg != null)) {
	                break;
	            }
	        } // end while
	        
	        // A missing MemTotal line gives -1 here, and that -1 is what the list reports.
	        long total = extractMemCount(totalMsg);
	        extractMemCount(freeMsg);
	        extractMemCount(buffersMsg);
	        extractMemCount(cachedMsg);
	        extractMemCount(swapTotalMsg);
	        extractMemCount(swapFreeMsg);
	        
	        // Callers read index [1] of this pair and parse it back with Long.parseLong.
	        data.add(new String[] { "MemTotal", "" + total });
	        
	        
	        return data;
	    } catch (Exception ex) {
	        // Swallow exceptions
	        return data;
	    } finally {
	        if (r != null) {
	            try {
	                r.close();
	            } catch (IOException ioEx) {
	            }
	            r = null;
	        }
	    }
	} // end collectMemInfo
	


	
	/**
	 * Parses a meminfo line into bytes. For "MemTotal:   512000 kB", the text after the colon is
	 * trimmed to "512000 kB", the last space separates "512000" from "kB", and 512000 * 1024 gives
	 * 524288000. It returns -1 for null input, a missing colon, no space, or a number that does
	 * not parse.
	 */
	static long extractMemCount(String memMsg) {
	    long result = -1L;

	    if (memMsg != null) {
	        // First seek to the colon past the type code
	        int start = memMsg.indexOf(':');
	        if (start != -1) {
	            // Now skip the white space
	            String temp = memMsg.substring(start + 1).trim();
	            
	            // Now is the memory type so we know how to scale the counts
	            int nextBlank = temp.lastIndexOf(' ');
	            if (nextBlank != -1) {
	                String scaleType = temp.substring(nextBlank+1);
	                long scale = 1;
	                // Units are matched case-insensitively. An unknown unit leaves the scale at 1,
	                // so the number is returned unscaled.
	                if ("kb".equalsIgnoreCase(scaleType)) {
	                    scale = 1024;
	                } else if ("mb".equalsIgnoreCase(scaleType)) {
	                    scale = 1024 * 1024;
	                } else if ("gb".equalsIgnoreCase(scaleType)) {
	                    scale = 1024 * 1024 * 1024;
	                }
	                
	                try {
	                    // The trim also removes extra spaces between the number and the unit.
	                    // Multiplication happens in long, so large kB counts do not overflow int.
	                    result = Long.parseLong(temp.substring(0, nextBlank).trim());
	                    result *= scale;
	                } catch (Exception ex) {
	                    // Swallow any parsing exceptions
	                }
	                
	            } // end if
	        } // end if
	    } // end if
	    
	    return result;
	} // end extractMemCount
}
