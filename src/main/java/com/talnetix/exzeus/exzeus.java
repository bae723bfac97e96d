/*
 * Game activity that sets up a fullscreen OpenGL view and a native engine, and runs a license
 * check against the store service. onCreate shows the EULA, collects the device id, storage path
 * and three asset blobs, and hands them to nativeInit before nativePreBoot returns the boot screen
 * resolution for the view. License callbacks post Native1966Task or Native1987Task, which call
 * into native code and release mChecker. Lifecycle methods pass pause, resume and close through to
 * the renderer and the native library, and the accelerometer feeds the smoothed fields ax, ay and
 * az.
 */
package com.talnetix.exzeus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class exzeus extends Activity implements eula.OnEulaAgreedTo, LicenseCheckerCallback {
	private static Method m_getInstallerPackageName;
	private int NbNPK;
	private String[] NPK = new String[8];
	/**
	 * Smoothed accelerometer axes in g, written by mSensorAccelerometer and public so other code
	 * can read them.
	 */
	public float ax = 0;
	public float ay = 0;
	public float az = 0;
	
	/**
	 * Checked by onKeyUp: when false, Back is consumed instead of finishing the activity.
	 */
	public volatile boolean ExitOnBack = true;
	public volatile int BackPressed = 0;
	/**
	 * Remembers an EULA acceptance that arrives before mGLView exists, so onCreate can forward it
	 * once the view is built.
	 */
	private boolean PostEulaAccepted = false;
	/**
	 * Package-private so the task classes can release it; null when no check is pending.
	 */
	LicenseChecker mChecker = null;
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Each call builds a new checker and starts an asynchronous check whose result arrives through
	 * allow, dontAllow or applicationError.
	 */
	void pp_et_mami()
	{
		mChecker = new LicenseChecker(this,new ServerManagedPolicy(this,new Base64Obfuscator()),BASE64_PUBLIC_KEY);
		mChecker.checkAccess(this);
	}
	
	/**
	 * The id is ignored, so every requested dialog is the unlicensed prompt; it cannot be
	 * cancelled, so one of its three buttons must be pressed.
	 */
	protected Dialog onCreateDialog(int id) {
	    return new AlertDialog.Builder(exzeus.this)
	        .setTitle(R.string.unlicensed_dialog_title)
	        .setMessage(R.string.unlicensed_dialog_body)
	        .setCancelable(false)
	        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
	                startActivity(marketIntent);
	                finish();
	            }})
	        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                finish();
	            }})
	        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// Resets server state in native code first, then starts a new check, which
	            	// replaces mChecker.
	            	retrySERVER();
	                pp_et_mami();
	            }})
	        .create();
	}
	
    /**
     * allow and applicationError both run the native1966 path; only dontAllow takes native1987.
     */
    public void allow() {
    	runOnUiThread(new Native1966Task(this));
    }

    public void applicationError(LicenseCheckerCallback.ApplicationErrorCode code) {
    	runOnUiThread(new Native1966Task(this));
    }

    public void dontAllow() {
    	runOnUiThread(new Native1987Task(this));
    }

    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// The returned acceptance flag goes to nativeInit; an acceptance reported later reaches
    	// onEulaAgreedTo.
    	int eulaAccepted = eula.show(this);
    	
    	Context cont = getBaseContext();
    	
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        PackageManager p = getPackageManager();
        String apkPath = null;
		try {
			// Stays null if the package lookup fails, and is passed to nativeInit as is.
			apkPath = p.getApplicationInfo("com.talnetix.exzeus", 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	    
    	// Window features must be requested before setContentView, which runs at the end of
    	// onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TelephonyManager mTelephonyMgr;
    	mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
        String aid=mTelephonyMgr.getDeviceId();
        // fall back to a zero id when the device reports none
        String deviceId;
        if (aid == null)
        	deviceId = "000000000000000";
        else
        	deviceId = aid;
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    String state = Environment.getExternalStorageState();
		boolean mounted=false;
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mounted =true;
		} 
		// The talnetix folder is made before its exzeus child because mkdir creates only one
		// level.
		if (mounted)
		{
			File direct = new File(Environment.getExternalStorageDirectory().getPath(), "talnetix");
		    if(!direct.exists()) {
		        direct.mkdir();
		    }
			direct = new File(Environment.getExternalStorageDirectory().getPath()+"/talnetix/", "exzeus");
		    if(!direct.exists()) {
		        direct.mkdir();
		    }
		}
		
		byte[] buffer_scr = null;
		byte[] reflet1_scr = null;
		byte[] reflet2_scr = null;
		// Each asset is read into an array sized by available(); on IOException the array stays
		// null and null goes to nativeInit.
		try (InputStream is = cont.getResources().getAssets().open("install.scr")) {
            int size = is.available();
            buffer_scr = new byte[size];
            is.read(buffer_scr);
		} catch (IOException e) {
            e.printStackTrace();
        }
		try (InputStream is2 = cont.getResources().getAssets().open("reflet1.scr")) {
            int size2 = is2.available();
            reflet1_scr = new byte[size2];
            is2.read(reflet1_scr);
		} catch (IOException e) {
            e.printStackTrace();
        }
		try (InputStream is3 = cont.getResources().getAssets().open("reflet2.scr")) {
            int size3 = is3.available();
            reflet2_scr = new byte[size3];
            is3.read(reflet2_scr);
		} catch (IOException e) {
            e.printStackTrace();
        }
		 
			// Must run before nativePreBoot, whose returned resolution is handed to the view
			// below.
			nativeInit(storagePath, deviceId, mounted ? 1 : 0, buffer_scr,apkPath,eulaAccepted,Build.VERSION.SDK_INT,reflet1_scr,reflet2_scr);
			buffer_scr=null;
			reflet1_scr=null;
			reflet2_scr=null;
			int Boot_Screen_Resolution = nativePreBoot();

		NPK[0] = null;
		NPK[1] = null;
		NPK[2] = null;
		NPK[3] = null;
		NPK[4] = null;
		NPK[5] = null;
		NPK[6] = null;
		NPK[7] = null;

			// onCreate already runs on the UI thread, so runOnUiThread executes this at once
			// rather than queueing it.
			runOnUiThread(new Runnable() {public void run() 
			{
				pp_et_mami();
			}
			});
			
			
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int tx=metrics.widthPixels;
        int ty=metrics.heightPixels;
        mGLView = new DemoGLSurfaceView(this,this,Boot_Screen_Resolution,tx,ty);
		// Covers acceptance reported while eula.show ran, before mGLView existed.
		if (PostEulaAccepted)
			mGLView.Eula_Is_Accepted();
		
		setContentView(mGLView);
			
		}
    
	
	public void onEulaAgreedTo()
	{
		if (mGLView != null)
			mGLView.Eula_Is_Accepted();
		else
			PostEulaAccepted =true;
	}
	
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
    		super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onPause() {
    		// Stops sensor updates, then asks the renderer to pause and blocks the UI thread,
    		// polling every 100 ms until it sets GamePaused.
    		mSensorManager.unregisterListener(mSensorAccelerometer);
    		DemoRenderer.WantPauseGame = true;
    		// wait for the render thread to acknowledge the pause
    		while (!DemoRenderer.GamePaused)
    		{
    			try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		mGLView.onPause();
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        super.onPause();
    }
    @Override
    protected void onResume() {
    		// Re-registers the accelerometer at game rate and clears the pause request before
    		// resuming the GL view.
    		Sensor sensor_accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    		mSensorManager.registerListener(mSensorAccelerometer, sensor_accel,SensorManager.SENSOR_DELAY_GAME);
    		DemoRenderer.WantPauseGame = false;
    		mGLView.onResume();
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
	    // A checker is still set only if no license callback has run yet, since each task nulls
	    // it.
	    nativeClose();
        if (mChecker != null)
        {
        	mChecker.onDestroy();
        	mChecker = null;
        }

    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		// Search and Back are consumed on key down; every other key goes to the superclass and
		// reports unhandled.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) 
		{
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mGLView != null && mGLView.mRenderer != null)
			{
				mGLView.mRenderer.run_jni(13,0,0,0);
			}
			
			if (!ExitOnBack)
				return true;
		}
		super.onKeyDown(keyCode, event);
		return false;
	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) 
		{
			return true;
		}
		// Back notifies the renderer through run_jni, then finishes only when ExitOnBack is true.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mGLView != null && mGLView.mRenderer != null)
			{
				mGLView.mRenderer.run_jni(13,0,0,0);
			}
			
			if (!ExitOnBack)
			{
				return true;
			}
			else
			{
    			finish();
			}
		}
		super.onKeyUp(keyCode, event);
		return false;
	}
    
    
    /* Load the native library */
    static {
        // Runs when the class loads, so the native methods are bound before onCreate calls
        // nativeInit.
        System.loadLibrary("exzeus");
    }

    

    private SensorManager mSensorManager;

    
    /**
     * Each new sample weighs as much as the running value: with a steady 9.81 m/s² reading, ax
     * starting at 0 goes 0.5, 0.75, 0.875 and settles at 1.0 g.
     */
    private final SensorEventListener mSensorAccelerometer = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // low-pass filter; new samples are halved and scaled from m/s^2 to g
            float factor = 0.050968397f;
            ax = ax * 0.50f + event.values[0] * factor;
            ay = ay * 0.50f + event.values[1] * factor;
            az = az * 0.50f + event.values[2] * factor;
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    
    
    private static native void nativeBootS(String DocPath,String ScreenName,String ScreenFile,String a,String b,String c,String d,String e);
    private static native void nativeInit(String opath,String AndroidId,int mounted,byte[] full_body,String apkPath,int eulaAccepted,int sdkVersion,byte[] reflet1,byte[] reflet2);
    private static native int nativePreBoot();
	private static native void nativeClose();
	private static native void retrySERVER();
    static native void native1966();
    static native void native1987();
    /**
     * Null until the end of onCreate; onEulaAgreedTo checks it before use.
     */
    private DemoGLSurfaceView mGLView = null;
   
    
}
