/*
 * Runs a combined CPU and GPU stability test: builds status rows above a GLSurfaceView, renders a
 * rotating jPCT scene and compares frame samples taken at fixed camera angles on alternate laps.
 * The renderer, on the GL thread, reports only by posting one-key Bundles ("load", "start",
 * "gpassed", "gfailed", "fps", "outofmemory") to the activity's main-thread handler. The "start"
 * message calls start(), which resets the counters, creates the EventLoop, runs update() and hands
 * the same handler to StabilityService.startSimpleCPUTest; that handler also reacts to "passed",
 * "failed" and "progress". update() then reschedules itself every 500 ms, refreshing temperature,
 * CPU clock or BogoMIPS, load average and runtime, and mirrors each value into the default
 * SharedPreferences.
 */
package com.obdelio.stability;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Loader;
import com.threed.jpct.Logger;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.BitmapHelper;
import com.threed.jpct.util.MemoryHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class TestGPU extends Activity {
	
    /**
     * Created by start(), so it stays null until the first "start" message; onPause, onDestroy and
     * the "failed" branch remove its pending message to end the 500 ms update chain.
     */
    private static EventLoop eventLoop;
	
	/**
	 * Set once the scene is first built in onSurfaceChanged; a later onCreate copies its fields,
	 * and a non-null value makes onSurfaceChanged skip rebuilding the world.
	 */
	private static  TestGPU master = null;
	/**
	 * Set in onCreate; static code such as start(), update() and getBatteryTemperature() reaches
	 * the UI, resources and preferences only through it.
	 */
	private static  TestGPU self = null;     // ref to TestGPU 
	/**
	 * Read in onSurfaceChanged: when true, textures are scaled to at most 128 pixels a side (256
	 * for the terrain).
	 */
	public static boolean lowDetails = false; //only for MyRenderer
	public static boolean isLoaded = false;
	
	/**
	 * Starts at -1 so the first "passed" message, which increments before displaying, shows 0.
	 */
	private static int cpuPasses = -1;
	private static int gpuPasses = 0;
	
	private GLSurfaceView mGLView;
	private MyRenderer renderer = null;
	private FrameBuffer fb = null;
	private World world = null;
	private RGBColor back = new RGBColor(50, 50, 100);

	/**
	 * Applied to the camera by onDrawFrame and zeroed there; onTouchEvent zeroes them on
	 * ACTION_UP.
	 */
	private float touchTurn = 0;
	private float touchTurnUp = 0;

	private float xpos = -1;
	private float ypos = -1;

	private Camera cam;

	/**
	 * Scene angle in radians, kept in [0, 2π); it places the camera and the three moving lights.
	 */
	private double rotation = 0;
	/**
	 * Frames drawn since the last once-per-second "fps" report.
	 */
	private int fps = 0;
	private Light sun = null;

	/**
	 * Slots 0 to 2 are filled in onSurfaceChanged and moved each frame; slots 3 and 4 stay null.
	 */
	private Light[] lights = new Light[5];
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Created in onCreate and written only from the main thread, through the handler and update().
	 */
	static TextView cpuTextView;
	static TextView bogomipsTextView;
	static TextView temperatureTextView;
	static TextView loadTextView;
	static TextView elapsedTextView;
	static TextView gpuTextView;
	static TextView fpsTextView;
	static TextView gpuerrorTextView;
	
	/**
	 * Stored by update() under "cores"; nothing here assigns it, so it stays 0.
	 */
	static int numThreads = 0;
	
	static long startTime = 0;
	/**
	 * Last battery reading in °C; update() rewrites the label and preference only when a new
	 * reading differs.
	 */
	static float lastBatteryTemperature = 0;

	static {
		// Loads the native library when the class is initialised, before any instance is created.
		System.loadLibrary("stabilitytest");
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every message runs there.
	 * Keys are checked in a fixed order and each branch returns, so a Bundle is handled by its
	 * first matching key only.
	 */
	final Handler handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 
		    	 if(msg.getData().containsKey("start")){
		    		 
		    		// Any exception from dismissing, such as when no dialog exists, is ignored so
		    		// start() still runs.
		    		try {
		 				progressDialog.dismiss();
		 			} catch (Exception e) {
		 			}
		    		start();
		    		Log.i("START","START");
		    		return;
		    		
		    	 }
		    	 // Records the out-of-memory flag before closing the activity.
		    	 if(msg.getData().containsKey("outofmemory")){
		    		 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		 			SharedPreferences.Editor edit = sharedPref.edit();

		    		 edit.putBoolean("outofmemory", true);
		    		 edit.commit();
		    		 self.finish();
		    		 return;
		    	 }
		    	 
		    	 if(msg.getData().containsKey("fps")){
	
		    		 // Shows the frame count the renderer sent for its last second.
		    		 fpsTextView.setText(self.getString(R.string.fps_text)+" "+msg.getData().get("fps"));
		    		 return;
		    	 }
		    	 
		    	 // Shown while onSurfaceChanged loads textures and the model; the "start" branch
		    	 // dismisses it.
		    	 if(msg.getData().containsKey("load")){
		    		 progressDialog = ProgressDialog.show(self, "", "Preparing Scene. Please wait...", true);
		    		 return;
		    	 }
		    	 if(msg.getData().containsKey("gfailed")){
		    		 // The value is the renderer's running total of mismatched pixel samples, not
		    		 // a per-lap count; onCreate resets the stored copy to 0.
		    		 gpuerrorTextView.setText(self.getString(R.string.gpu_error_text) +" "+msg.getData().getInt("gfailed"));
		    		 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
			 			SharedPreferences.Editor editFail = sharedPref.edit();

			 			editFail.putInt("gfailures", msg.getData().getInt("gfailed"));
			 			editFail.commit();				
		    		 		return;
		    	 }
		    	 
			 	// Stops the CPU test, posts a failure notification and cancels the pending update
			 	// so the labels freeze before the blocking dialog is shown.
			 	if(msg.getData().containsKey("failed")){
			 		
					StabilityService.stopCPUTest();				
					StabilityService.doNotify(R.drawable.notification_red,"StabilityTest","StabilityTest - CPU/GPU Test" , "Failure!", true);
					
					eventLoop.removeMessages(0);
				 		
				 	AlertDialog.Builder builder = new AlertDialog.Builder(self);
				 	// The failed value is shown in base 2, for example 5 becomes "101"; pressing
				 	// OK closes the activity.
				 	builder.setMessage(self.getText(R.string.failed)+"\n"+Integer.toBinaryString(msg.getData().getInt("failed"))+"\n\nInvalid pattern: "+msg.getData().getString("failedpattern")+"\n\nYour device is probably not stable.")
				 	       .setCancelable(false)
				 	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				 	           public void onClick(DialogInterface dialog, int id) {
				 	        	   dialog.cancel();
				 	        	   self.finish();
				 	           }
				 	       });
				 	AlertDialog alert = builder.create();
				 	alert.show();   
					return;
			 		
			 	}
	
		    	if(msg.getData().containsKey("progress")){
		    		
		    		// Every "core" value reaches the default case, so the message is consumed with
		    		// no visible effect.
		    		switch (msg.getData().getInt("core")){
		    		default:
					return;
		    	}
		    		 
		    	}
		    	
		    	// Sent by the renderer each time the rotation completes a lap.
		    	if(msg.getData().containsKey("gpassed")){

					gpuPasses++;
					gpuTextView.setText(self.getString(R.string.gpu_text)+" "+gpuPasses);
			 		
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		 			SharedPreferences.Editor edit = sharedPref.edit();

		 			edit.putInt("gpasses", gpuPasses);
		 			edit.commit();
		 			
		    		return;
		    	}
		    	
		    		// Each message counts one CPU pass, shown and stored under "passes"; the
		    		// switch below returns for every core.
		    		if(msg.getData().containsKey("passed")){
		    		
		    		cpuPasses++;
		    		cpuTextView.setText(self.getString(R.string.cpu_passes_text)+" "+cpuPasses);
			 		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		 			SharedPreferences.Editor edit = sharedPref.edit();
		 			edit.putInt("passes", cpuPasses);
		 			edit.commit();
		 			
		    		switch (msg.getData().getInt("core")){
		    		default:
					return;
		    	}
		    		
		    	}
		    	
		 }
	};
	
	/**
	 * Called from the handler when the first frame has been drawn. eventLoop must exist before
	 * update(), because update() ends by scheduling itself on it; the CPU test gets the same
	 * handler so its messages arrive next to the renderer's.
	 */
	public static void start(){
		
		startTime = SystemClock.elapsedRealtime();
		
		cpuPasses = -1;
		gpuPasses = 0;
		
		// EventLoop is an inner class, so it needs an enclosing instance; creating it here on the
		// main thread ties its messages to that thread.
		eventLoop = self.new EventLoop();
		
		update(); //start the listener to update the text
		
		StabilityService.startSimpleCPUTest(self.handler);
		
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	Logger.log("onCreate");
    	self = this;
    	isLoaded = true;
    	
    	// Copies every declared field of the saved instance, including world, cam, lights and fb,
    	// before the view, renderer and labels below are replaced with new ones.
    	if (master != null) {
    		copy(master);
    	}
        super.onCreate(savedInstanceState);
        
        // Keeps the screen on for the whole test, since onPause finishes the activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //start the gpu scene
    	mGLView = new GLSurfaceView(getApplication());
    	  // Asks for a config with at least a 16-bit depth buffer and takes the first one the
    	  // driver returns.
    	  mGLView.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
              public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            
                 int[] attributes = new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
                 EGLConfig[] configs = new EGLConfig[1]; 
                  int[] result = new int[1];
                  egl.eglChooseConfig(display, attributes, configs, 1, result);
                  return configs[0];
              
           }
         });
    	// The renderer only ever talks to the UI through this handler.
    	renderer = new MyRenderer(handler);
		renderer.reset();
		mGLView.setRenderer(renderer);

		// Four rows of two labels, then the GL view; the right-hand label in each row fills the
		// width with right gravity so the pair sits at opposite edges.
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
    	
		// First Row
    	LinearLayout secondLinearLayout = new LinearLayout(this);
    	secondLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
    	
        bogomipsTextView = new TextView(getApplicationContext());        
        bogomipsTextView.setText(getString(R.string.cpu_text));
    	secondLinearLayout.addView(bogomipsTextView);
    	
    	temperatureTextView = new TextView(getApplicationContext());
    	temperatureTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	temperatureTextView.setGravity(Gravity.RIGHT);
        temperatureTextView.setText(getString(R.string.temperature_text));
    	secondLinearLayout.addView(temperatureTextView);
    	
    	linearLayout.addView(secondLinearLayout);
    	
    	//second Row
    	LinearLayout thirdLinearLayout = new LinearLayout(this);
    	thirdLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
    	
    	loadTextView = new TextView(getApplicationContext());
    	loadTextView.setText(getString(R.string.load_text));
    	thirdLinearLayout.addView(loadTextView);
    	
    	elapsedTextView = new TextView(getApplicationContext());
    	elapsedTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	elapsedTextView.setGravity(Gravity.RIGHT);
    	elapsedTextView.setText(getString(R.string.runtime_text));
    	thirdLinearLayout.addView(elapsedTextView);
    	
    	linearLayout.addView(thirdLinearLayout);
    	
    	//third row
    	LinearLayout fourthLinearLayout = new LinearLayout(this);
    	fourthLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
    	
    	cpuTextView = new TextView(getApplicationContext());
    	cpuTextView.setText(getString(R.string.cpu_passes_text));
    	fourthLinearLayout.addView(cpuTextView);
    	
    	gpuTextView = new TextView(getApplicationContext());
    	gpuTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	gpuTextView.setGravity(Gravity.RIGHT);
    	gpuTextView.setText(getString(R.string.gpu_text)+" 0");
    	fourthLinearLayout.addView(gpuTextView);
    	
    	linearLayout.addView(fourthLinearLayout);
    	
    	LinearLayout fifthLinearLayout = new LinearLayout(this);
    	fifthLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
    	
    	
    	fpsTextView = new TextView(getApplicationContext());
    	fpsTextView.setText(getString(R.string.fps_text));
    	fifthLinearLayout.addView(fpsTextView);
    	
    	gpuerrorTextView = new TextView(getApplicationContext());
    	gpuerrorTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	gpuerrorTextView.setGravity(Gravity.RIGHT);
    	gpuerrorTextView.setText(getString(R.string.gpu_error_text)+" 0");
    	fifthLinearLayout.addView(gpuerrorTextView);
    	linearLayout.addView(fifthLinearLayout);
    	linearLayout.addView(mGLView);
    	setContentView(linearLayout);
    	
    	// Each new activity starts with a stored GPU failure count of 0.
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		SharedPreferences.Editor editFail = sharedPref.edit();

		editFail.putInt("gfailures", 0);
		editFail.commit();				
        
    }
    
    
    
    /**
     * Leaving the screen ends the test: the GL thread pauses, the update chain stops, "failure"
     * (set true on every update) is cleared and the activity finishes.
     */
    @Override
	protected void onPause() {
		super.onPause();
			mGLView.onPause();
			if(eventLoop !=null){
				eventLoop.removeMessages(0);
			}			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
			SharedPreferences.Editor edit = sharedPref.edit();

			edit.putBoolean("failure", false);
			edit.commit();
			this.finish(); /// when application is not visible anymore just quit it now
			
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting makes the next frame send "start" again and restarts frame timing.
		renderer.reset();
		mGLView.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(eventLoop !=null){
			eventLoop.removeMessages(0);
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		SharedPreferences.Editor edit = sharedPref.edit();

		edit.putBoolean("failure", false);
		edit.commit();
		
	}

	protected void onStop() {
		
		super.onStop();
		
	}

	/**
	 * Sets every declared field of src's class, private and static ones included, on this instance
	 * by reflection; any failure is rethrown unchecked and aborts onCreate.
	 */
	private void copy(Object src) {
		try {
			Logger.log("Copying data from master Activity!");
			Field[] fs = src.getClass().getDeclaredFields();
			for (Field f : fs) {
				f.setAccessible(true);
				f.set(this, f.get(src));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Down stores the touch point and up clears it along with the pending turns; move is consumed;
	 * any other action waits 15 ms and falls back to the default handling.
	 */
	public boolean onTouchEvent(MotionEvent me) {

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			xpos = me.getX();
			ypos = me.getY();
			return true;
		}

		if (me.getAction() == MotionEvent.ACTION_UP) {
			xpos = -1;
			ypos = -1;
			touchTurn = 0;
			touchTurnUp = 0;
			return true;
		}

		if (me.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}

		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}

		return super.onTouchEvent(me);
	}

	protected boolean isFullscreenOpaque() {
		return true;
	}

	/**
	 * Runs on the GLSurfaceView's render thread; it changes activity fields directly but reaches
	 * the UI only through handler messages.
	 */
	class MyRenderer implements GLSurfaceView.Renderer {

		private long time = System.currentTimeMillis();
		private boolean stop = false;

		private boolean firstFrame = true;

		private Handler handler = null;

		private long lastFrameTimestamp = 0;
		
		private int gpuFailures = 0;
		
		/**
		 * Four reference samples of 1000 pixels, one per quarter-turn angle; verification[k] is
		 * true once slot k holds a sample to compare against.
		 */
		private int verificationBuffer [][] = new int [4][1000];
		
		private boolean verification[] = new boolean [4];
		
		/**
		 * Laps completed since reset; pixel sampling happens only while this is even.
		 */
		private int passes = 0;

	/**
	 * Sets jPCT's global Config switches before any FrameBuffer is made in onSurfaceChanged.
	 */
	public MyRenderer(Handler _handler) {

			Config.useVBO = false;

			Config.glDither = false;

			Config.internalMipmapCreation = true;

			this.handler = _handler;

			reset();

		}

		public void stop() {

			stop = true;

		}

		/**
		 * gpuFailures and the stored samples survive a reset, but clearing the flags makes the
		 * next sample at each angle a fresh reference instead of a comparison. A zero timestamp
		 * makes the first frame's elapsed time hit the 1500 ms cap.
		 */
		public void reset() {
			
			lastFrameTimestamp = 0;

			verification[0] = false;
			verification[1] = false;
			verification[2] = false;
			verification[3] = false;
			passes = 0;
			firstFrame = true;
			time = System.currentTimeMillis();

		}

		/**
		 * With thumbSize 0 the raw resource stream is decoded directly; otherwise the drawable
		 * becomes a bitmap and is rescaled to thumbSize by thumbSize when either side is larger,
		 * so a 512x256 image at 128 becomes 128x128. Each texture is registered under the given
		 * name.
		 */
		public void loadTexture(String name, int resource, boolean mipmap, int thumbSize) {

			Log.i("TestGPU","allocatedHeap: "+ Debug.getNativeHeapAllocatedSize());

			if(thumbSize != 0){
				Bitmap bmp = BitmapHelper.convert(TestGPU.this.getResources().getDrawable(resource));
				Texture texture = null;
				if ((bmp.getWidth() > thumbSize) || (bmp.getHeight() > thumbSize)) {
					texture = new Texture(BitmapHelper.rescale(bmp, thumbSize, thumbSize));
				} else {
					texture = new Texture(bmp);
				}
	
				texture.setFiltering(true);
				texture.setMipmap(mipmap);
	
				TextureManager.getInstance().addTexture(name, texture);
			}
			else{

				Texture texture = new Texture(TestGPU.this.getResources().openRawResource(resource), true);

				texture.setFiltering(true);
	
				texture.setMipmap(mipmap);
	
				TextureManager.getInstance().addTexture(name, texture);
				
			}
		}

		/**
		 * Runs on every size change: "load" is posted first so the dialog covers the work, the
		 * frame buffer is rebuilt at the new size, and the world is built only while master is
		 * null.
		 */
		public void onSurfaceChanged(GL10 gl, int w, int h)
	
		{
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("load", 0);
			msg.setData(b);
			handler.sendMessage(msg);
	
			if (fb != null) {
				fb.dispose();
	
			}
	
			fb = new FrameBuffer(gl, w, h);
	
			if (master == null) {
	
				world = new World();
	
				world.setAmbientLight(20, 20, 20);
	
				sun = new Light(world);
	
				sun.setIntensity(250, 250, 0);
	
				cam = world.getCamera();
	
				cam.setPosition(0, 200, 0);
	
				cam.lookAt(new SimpleVector(0, 0, 0));
	
				SimpleVector sv = new SimpleVector(-100, 150, -100);
	
				sun.setPosition(sv);
	
				// Stays 0 for full-size textures; the terrain gets twice this value, so 128
				// becomes 256 while 0 stays 0.
				int thumbSize = 0;
				
				if(lowDetails){
					// Low here means much lower than the default detail level so that
					//any gpu should be able to handle it.
					thumbSize = 128;
				}
	
				Texture.defaultTo4bpp(true);
	
				loadTexture("house_d.jpg", R.drawable.house_d, true, thumbSize);
	
				loadTexture("house_k.jpg", R.drawable.house_k, true, thumbSize);
	
				loadTexture("house_r.jpg", R.drawable.house_r, true, thumbSize);
	
				loadTexture("house_w.jpg", R.drawable.house_w, true, thumbSize);
	
				loadTexture("house_wi.jpg", R.drawable.house_wi, true, thumbSize);
	
				loadTexture("human.jpg", R.drawable.human, true, thumbSize);
	
				loadTexture("mush_1.png", R.drawable.mush_1, true, thumbSize);
	
				loadTexture("rocks_1.png", R.drawable.rocks_1, true, thumbSize);
	
				loadTexture("tree_b.jpg", R.drawable.tree_b, true, thumbSize);
	
				loadTexture("tree_l.png", R.drawable.tree_l, true, thumbSize);
	
				loadTexture("terrain.jpg", R.drawable.terrain, false, thumbSize *2 );
	
				MemoryHelper.compact();
	
				Log.i("TestGPU","allocatedHeap: "+ Debug.getNativeHeapAllocatedSize());
	
				AssetManager assMan = TestGPU.this.getResources().getAssets();
	
				// Used only if opening the asset below throws.
				InputStream is = new InputStream() {
	
					@Override
	
						public int read() throws IOException {
	
						return 0;
						}
					
					
				};
				
				try {
	
					is = assMan.open("3dscene.3ds", AssetManager.ACCESS_UNKNOWN);
	
	
				} catch (IOException e) {
	
					e.printStackTrace();
	
				}
				
				Object3D[] obj = Loader.load3DS(is, 1f);
	
				
	
				// Objects whose name contains "Leaf" get transparency 10; each object is built and
				// compiled, and memory is compacted after each one to keep the heap low while
				// loading.
				for (int t = 0; t < obj.length; t++) {
	
				  	if (obj[t].getName().contains("Leaf")) {
	
						obj[t].setTransparency(10);
	
					}
	
					obj[t].build(true);
	
					obj[t].compile();
	
					MemoryHelper.compact();
	
				}

				Log.i("TestGPU","allocatedHeap: "+ Debug.getNativeHeapAllocatedSize());
				
				
	
	
				world.addObjects(obj);
				// Raises the ambient light set at the start of scene building from 20 to 128 per
				// channel.
				world.setAmbientLight(128,128,128);
				
				
				
				// Red, green and blue lights spaced 2π/3 apart on a circle of radius 50;
				// onDrawFrame overwrites these positions every frame.
				lights[0] = new Light(world);
		        lights[0].setIntensity(255, 0, 0);
		         
		        lights[0].setPosition(new SimpleVector(100+Math.sin(rotation)*50, 100, 100 - Math.cos(rotation)*50));
		        lights[0].enable();
		         

		        lights[1] = new Light(world);
		        lights[1].setIntensity(0, 255, 0);
		        lights[1].setPosition(new SimpleVector(100+Math.sin(rotation+(2*Math.PI/3))*50, 
		        		100, 100 - Math.cos(rotation+(2*Math.PI/3))*50));
		        lights[1].enable();
		        
		        lights[2] = new Light(world);
		        lights[2].setIntensity(0, 0, 255);
		        lights[2].setPosition(new SimpleVector(100+Math.sin(rotation+(4*Math.PI/3))*50, 
		        		100, 100 - Math.cos(rotation+(4*Math.PI/3))*50));
		        lights[2].enable();

	
				MemoryHelper.compact();
	
				// Later activities copy this instance in onCreate instead of reloading the scene.
				if (master == null) {
	
					Logger.log("Saving master Activity!");
	
					master = TestGPU.this;
	
				}
	
	
				
	
			}
			
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			
		}

		public void onDrawFrame(GL10 gl) {
			
			try {
	
				
	
				// After every reset, the first frame posts "start" exactly once.
				if (firstFrame && !stop) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("start", 0);
					msg.setData(b);
					handler.sendMessage(msg);
					firstFrame = false;
					
	
				}
	
				if (!stop) {
					// Rotation advances by 0.001 rad per millisecond, so a lap takes about 6.3
					// seconds of frame time; a 16 ms frame adds 0.016 rad, and long gaps are
					// capped at 1500 ms (1.5 rad).
					double elapsedMS = Math.min( System.currentTimeMillis() - lastFrameTimestamp, 1500);
					lastFrameTimestamp = System.currentTimeMillis();
					
					double prevRot = rotation;
					rotation += (0.001 * elapsedMS); 
					rotation = rotation % (2 * Math.PI);
					// The modulo made the angle smaller, so a lap has ended: report it, count it
					// and snap to exactly 0 so the angle-0 sample below matches.
					if(prevRot > rotation)
					{
						//count " passes"
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("gpassed", 0);
						msg.setData(b);
						handler.sendMessage(msg);
						passes++;
						rotation = 0;
					}
				
					// If this step crossed π/2, π or 3π/2, the angle is clamped onto it. For
					// example 1.56 going to 1.576 becomes π/2, so the camera sits at the same spot
					// on every lap. The sampling loop builds its angles by the same repeated
					// additions, so the exact equality there can hold.
					for(double i = Math.PI/2.0d;i < 2*Math.PI;i += (Math.PI/2.0d))
					{
						if((prevRot < i) && rotation >= i){
							rotation = i;
							break;
						}
						
					}
			        // Light orbits use radii 70, 60 and 50, turning at one, two and minus one
			        // times the scene rate.
			        lights[0].setPosition(new SimpleVector(70* Math.cos(rotation), 100,
			        		70*Math.sin(rotation)));	  
			        lights[1].setPosition(new SimpleVector(60* Math.cos(2*rotation), 100,
			        		60*Math.sin(2*rotation)));
			        lights[2].setPosition(new SimpleVector(50* Math.cos(-rotation), 100,
			        		50*Math.sin(-rotation)));	
			        
			        
			        
			        
					// The camera circles at radius 120 and height 130, aims at (0,100,0) and is
					// then rolled by π.
					cam.setPosition((float) Math.cos(rotation) * 120, 130, (float) Math.sin(rotation) * 120);
		
					cam.setOrientation(new SimpleVector(1, 0, 0), new SimpleVector(0, 1, 0));
		
					cam.lookAt(new SimpleVector(0, 100, 0));
		
					cam.rotateZ((float) Math.PI);
		
	
		
					// Each pending touch turn is applied once and then cleared.
					if (touchTurn != 0) {
						cam.rotateAxis(cam.getYAxis(), touchTurn);
						touchTurn = 0;
		
					}
		
	
		
					if (touchTurnUp != 0) {
						cam.rotateAxis(cam.getXAxis(), touchTurnUp);
						touchTurnUp = 0;
					}
		
	
		
					// On OutOfMemoryError the frame reports it and returns early, skipping
					// sampling and the fps count.
					try {
						fb.clear(back);
						world.renderScene(fb);
						world.draw(fb);
						fb.display();
						
					} catch (OutOfMemoryError e) {
		
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("outofmemory", 1);
						msg.setData(b);
						handler.sendMessage(msg);
		
						Log.i("TestGPU","OutOfMemory");
						
						return;
		
					}
					
					// on every other lap, sample the frame at each quarter turn and compare it with the previous sample
					if(passes % 2 == 0)
					for(double i = 0.0d;i < 2*Math.PI;i += (Math.PI/2.0d))
					{
					
						// Only the snapped angles 0, π/2, π and 3π/2 match exactly; slot index is
						// angle divided by π/2, giving 0 to 3.
						if(rotation == i){
		
							int [] tmpPixels  = fb.getPixels();
							
							
							for(int q=0;q<1000;++q){
								
								// The first sample for a slot only stores a reference; later ones
								// count every differing pixel.
								if(verification[(int) (i / (Math.PI/2.0d))]){
								
								// The stride is an integer division. Example: 800x480 gives 384000
								// pixels, stride 384, indices 0 to 383616. Below 1000 pixels the
								// stride is 0 and every sample reads pixel 0.
								if(verificationBuffer[(int) (i / (Math.PI/2.0d))][q] != tmpPixels[tmpPixels.length / 1000 * q]){
									gpuFailures++;
								}
								}
								// The reference is always overwritten, so each sample is compared
								// with the one from the previous sampled lap at that angle.
								verificationBuffer[(int) (i / (Math.PI/2.0d))][q] = tmpPixels[tmpPixels.length / 1000 * q];
								
							}
							
							verification[(int) (i / (Math.PI/2.0d))] = true;
							// Posts the cumulative failure total after every sample, even when
							// nothing differed.
							Message msg = handler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("gfailed", gpuFailures);
							msg.setData(b);
							handler.sendMessage(msg);
							
						}
					}
			
		
		
				
		
					// Once a second has passed, the frame count is posted and counting restarts.
					if (System.currentTimeMillis() - time >= 1000) {
		
						Logger.log(fps + "fps");
		
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("fps", fps);
						msg.setData(b);
						handler.sendMessage(msg);

						
						//set fps in tv
						fps = 0;
		
						time = System.currentTimeMillis();
		
					}
		
					fps++; 
					
				} else {
		
					// After stop(), the frame buffer is disposed once and frames draw nothing
					// further.
					if (fb != null) {
		
						fb.dispose();
		
						fb = null;
		
					}
		
				}
		
			} catch (Exception e) {
		
				// Exceptions are logged at level 2 and only end the current frame; the next frame
				// runs normally.
				Logger.log(e, 2);
		
			}
			
		}

	}
	
	/**
	 * Runs on the main thread, first from start() and then every 500 ms from EventLoop. Each step
	 * can fail on its own: parse errors are swallowed and leave that label unchanged while the
	 * rest still updates.
	 */
	public static void update(){
		
		float curTemp = getBatteryTemperature();
		
		if(curTemp != lastBatteryTemperature){
		
			lastBatteryTemperature = curTemp;
			temperatureTextView.setText(self.getText(R.string.temperature_text)+" "+lastBatteryTemperature+"°C");
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		 	SharedPreferences.Editor edit = sharedPref.edit();

		 	// Stored in tenths of a degree, so 31.5 °C becomes 315.
		 	edit.putInt("temperature", (int)(lastBatteryTemperature*10));
		 	edit.commit();
		 		Log.i("TestGPU", "temp changed = "+lastBatteryTemperature + " C°");
		}
		
		String loadavg;
		String bogomips;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self.getBaseContext());
		SharedPreferences.Editor edit = sharedPref.edit();
		

		int freq = StabilityService.getFrequencyCore0();
		
		
		// A positive reading is shown divided by 1000, so 1200000 shows "1200 mhz"; otherwise the
		// BogoMIPS line from cpuinfo is shown. Each path removes the other's key so only one is
		// stored.
		if(freq > 0){
	    	freq = freq/1000;
			bogomipsTextView.setText(self.getText(R.string.cpu_text_mhz)+" "+freq+" mhz");
			edit.putString("frequency", freq+" mhz");
			edit.remove("bogomips");
	    	}
			else{
				
				
		
				try {
		         java.lang.Process p = Runtime.getRuntime().exec("cat proc/cpuinfo"); 
		         InputStream in = p.getInputStream ();
		        // gobble up all input the command writes  
		         StringBuffer bt = new StringBuffer (512);  
		         for (int ch = in.read (); ch != -1; ch = in.read ())  
		             bt.append ((char) ch);
		         bogomips = bt.toString ();  
		         p.destroy();
		
		           
		         // Skips the label plus three separator characters, as in "BogoMIPS\t: ". Without
		         // such a line the label stays unchanged.
		         if (bogomips.indexOf("BogoMIPS") < 0)
		        	 throw new Exception("no BogoMIPS line");
		         int offset = bogomips.indexOf("BogoMIPS")+11;
		         // End of the BogoMIPS line; with no newline after it, substring throws and the
		         // catch below leaves the label as it was.
		         int eol = bogomips.indexOf("\n",bogomips.indexOf("BogoMIPS"));
		         bogomips = bogomips.substring(offset,eol);
		         
		         bogomipsTextView.setText(self.getText(R.string.cpu_text)+" "+bogomips);
		         
					 edit.putString("bogomips", bogomips);
		 			edit.remove("frequency");
			    
		    }
			catch (IOException e) 
		    { 
		      Log.v ("StabilityTest", e.toString ()); 
		    }
		    catch (Exception e) {
		    }
			}

		  try { 	  
		         java.lang.Process p = Runtime.getRuntime().exec("cat proc/loadavg"); 
		         
		         InputStream in = p.getInputStream ();
		        // gobble up all input the command writes  
		         StringBuffer bt = new StringBuffer (512);  
		         for (int ch = in.read (); ch != -1; ch = in.read ())  
		             bt.append ((char) ch);
		         loadavg = bt.toString ();  
		         p.destroy();
		         
		         // Keeps the first field, so "0.52 0.58 0.60 ..." gives "0.52"; output without a
		         // space throws and is swallowed.
		         loadavg = loadavg.substring(0, loadavg.indexOf(" "));
		         
		         loadTextView.setText(self.getText(R.string.load_text)+" "+loadavg);
		         edit.putString("load", loadavg);
		         
		    }
			catch (IOException e) 
			    { 
			      Log.v ("StabilityTest", e.toString ()); 
			    }
			    catch (Exception e) {
			    }
			  
			  // Whole seconds since start(), split into two-digit fields: 3725 seconds shows
			  // "01:02:05"; hours of 100 or more print every digit.
			  long delta = (SystemClock.elapsedRealtime() - startTime) / 1000;
			  
			  long hours = 0;
			  long minutes = 0;
			  long seconds = 0;
			  
			  while(delta>=3600){
				  hours++;
				  delta -= 3600;
			  }
			  while(delta>=60){
				  minutes++;
				  delta -= 60;
			  }
			  
			  seconds = delta;
			  
			  String shrs;
			  String smins;
			  String ssec;
			  
			  if(hours>=10)
				   shrs = ""+hours;
			  else 
				  shrs = "0"+hours;
			  
			  if(minutes>=10)
				  smins = ""+minutes;
			  else
				  smins = "0"+minutes;
			  
			  if(seconds>=10)
				  ssec = ""+seconds;
			  else
				  ssec = "0"+seconds;
			  
			  elapsedTextView.setText(self.getText(R.string.runtime_text)+" "+shrs+":"+smins+":"+ssec);
			  edit.putString("runtime", shrs+":"+smins+":"+ssec);
			  
			  
		     // Set true on every tick and cleared by onPause and onDestroy.
		     edit.putBoolean("failure", true);

			 edit.putInt("cores", numThreads);
			 
			 edit.commit();
			  
			  // Queues the next tick; removing message 0 from eventLoop breaks this chain.
			  eventLoop.sleep(500);
	}
	
		/**
		 * Registering a null receiver returns the last battery broadcast, whose temperature is in
		 * tenths of a degree: 315 gives 31.5, and a missing extra gives 0.0.
		 */
		private static float getBatteryTemperature(){
			Intent intent = self.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			return intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
		}

		
		
		/**
		 * Tied to the thread that creates it, the main thread via start(); every message just
		 * calls update(), which schedules the next one.
		 */
		public class EventLoop extends Handler {   
			
			  public EventLoop() {  
			    super();  
			  }   
			  @Override  
			  public void handleMessage(Message msg) {  
				  
				  update();
			    
			  }   
			  /**
			   * Drops any queued message 0 before queueing a new one, so at most one update is
			   * ever pending.
			   */
			  public void sleep(long delayMillis) {  
			    this.removeMessages(0);  
			    sendMessageDelayed(obtainMessage(0), delayMillis);  
			  }    
			 
			} 

    
}
