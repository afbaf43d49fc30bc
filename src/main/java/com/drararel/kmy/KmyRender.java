/*
 * Bridges Java and the native engine. Instance methods turn activity lifecycle, key, touch and
 * accelerometer callbacks into calls on static native entry points. Static helpers open another
 * package's assets and draw or measure text with Android's Paint. Native initialization runs at
 * most once per process, guarded by a static flag, and the font helpers return shared static
 * arrays that each call overwrites.
 */
package com.drararel.kmy;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Forwards lifecycle, input and font rendering between Android and the native engine.
 */
public class KmyRender implements SensorEventListener {
	/**
	 * main entry
	 */
	public void run() {
		// Passes once = false on every frame the GL renderer draws.
		entryRun(false);
	}
	/**
	 * pause
	 */
	public void pause() {
		appPause();
	}
	/**
	 * play
	 */
	public void play() {
		appPlay();
	}
	/**
	 * suspend
	 */
	public void suspend() {
		// Suspends the app layer before the entry layer; resume restarts them in the opposite
		// order.
		appSuspend();
    	entrySuspend();
	}
	/**
	 * resume
	 */
	public void resume() {
		// The count grows on every resume and is never reset, so the first resume sends 1, the
		// next 2, and so on, before entryResume runs.
		m_instanceCount++;
    	setInstanceCount(m_instanceCount);
    	entryResume();
    	appResume();
	}
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result = true;
        switch(keyCode) { 
        case KeyEvent.KEYCODE_BACK:
			// Device 1; only BACK is reported as handled.
			entryKeyEvent(KeyEvent.ACTION_DOWN, 1);
			break;
		default:
			result = false;
		}
		return result;
	}
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		boolean result = true;
        switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			entryKeyEvent(KeyEvent.ACTION_UP, 1);
			break;
		default:
			result = false;
		}
		return result;
	}
	public void surfaceChanged(int width, int height) {
		// Called from the GL renderer's onSurfaceChanged, so it runs on the GL thread.
		setScreenSize(width, height);
	}
	public void onSensorChanged(SensorEvent event) {
		// Action 0 with the raw x, y, z accelerometer values, from the sensor KmyActivity
		// registers at SENSOR_DELAY_GAME.
		entryAccelerometerEvent(0, event.values[0], event.values[1], event.values[2]);
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	public void onTouchEvent(MotionEvent motionEvent) {
        // Read once outside the loop, so every pointer in one event is handled under the same
        // action. For example, a second finger landing at index 1 skips index 0 and sends
        // ACTION_DOWN with pointer id 1.
        int action = motionEvent.getAction();
        int pcount = motionEvent.getPointerCount();
        int pindex;
        for(pindex = 0; pindex < pcount; pindex++) {
	        // The engine takes MotionEvent's action codes; pointer down and up are sent as down and up
	        // for the acting pointer alone, and every other action sends each pointer with its id.
	        switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	entryTouchEventMulti(MotionEvent.ACTION_DOWN, motionEvent.getX(pindex), motionEvent.getY(pindex), motionEvent.getPointerId(pindex));
	        	break;
			case MotionEvent.ACTION_UP:
	        	entryTouchEventMulti(MotionEvent.ACTION_UP, motionEvent.getX(pindex), motionEvent.getY(pindex), motionEvent.getPointerId(pindex));
	        	break;
			case MotionEvent.ACTION_MOVE:
	        	entryTouchEventMulti(MotionEvent.ACTION_MOVE, motionEvent.getX(pindex), motionEvent.getY(pindex), motionEvent.getPointerId(pindex));
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        	entryTouchEventMulti(MotionEvent.ACTION_CANCEL, motionEvent.getX(pindex), motionEvent.getY(pindex), motionEvent.getPointerId(pindex));
	        	break;
			case MotionEvent.ACTION_POINTER_DOWN:
	        	if(pindex == motionEvent.getActionIndex()) entryTouchEventMulti(MotionEvent.ACTION_DOWN, motionEvent.getX(pindex), motionEvent.getY(pindex), motionEvent.getPointerId(pindex));
	        	break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	if(pindex == motionEvent.getActionIndex()) entryTouchEventMulti(MotionEvent.ACTION_UP, motionEvent.getX(pindex), motionEvent.getY(pindex), motionEvent.getPointerId(pindex));
	        	break;
	        default:
	        	break;
	        }
        }
	}
	public static AssetManager getAssetMgr(String packageName) {
		Context packageContext = null;
		try {
			// Needs s_self, so a KmyActivity must have been constructed. Returns null when the
			// package context cannot be created, for example when no package has that name.
			packageContext = KmyActivity.s_self.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
		} catch (Exception e) {
			return null;
		}
		return packageContext.getAssets();
	}
	public static int[] getFontImage(String strBuffer, int fontSize) {
		// Capping at 64 keeps the 4x bitmap at most 256 pixels wide, the row stride of the shared
		// buffer.
		if(fontSize > 64) fontSize = 64;
		if(pixels == null) pixels = new int[65536];// 256 x 256 pixel buffer
		// For fontSize 20 the bitmap is 80 x 80 and the text baseline starts at (40, 40), leaving
		// room on all sides of the glyph.
		int fontSize4x = fontSize * 4;
		Bitmap bitmap = Bitmap.createBitmap(fontSize4x, fontSize4x, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(fontSize);
		canvas.drawText(strBuffer, fontSize * 2, fontSize * 2, paint);
		// Rows land 256 ints apart whatever the bitmap width, so the caller reads pixel (x, y) at
		// y * 256 + x.
		bitmap.getPixels(pixels, 0, 256, 0, 0, fontSize4x, fontSize4x);
		// The same array is returned on every call and overwritten by the next one.
		return pixels;
	}
	public static float[] getFontMetrics(int fontSize) {
		if(metrics == null) metrics = new float[5];
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		metrics[0] = fontMetrics.top;
		metrics[1] = fontMetrics.ascent;
		metrics[2] = fontMetrics.descent;
		metrics[3] = fontMetrics.bottom;
		// total line height
		metrics[4] = -fontMetrics.top + fontMetrics.bottom + fontMetrics.leading;
		// Shared across calls, like pixels.
		return metrics;
	}
	public static float getFontWidth(String strBuffer, int fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		// Width in pixels of the whole string at this size, measured without drawing.
		return paint.measureText(strBuffer);
	}
	public native static void appPause();
	public native static void appPlay();
	public native static void appSuspend();
	public native static void appResume();

	public native static void entryInitialize(String packageName);
	public native static void entryRun(boolean once);
	public native static void entrySuspend();
	public native static void entryResume();
	public native static void entryFinalize();
	public native static void entryKeyEvent(int action, int device);
	public native static void entryTouchEvent(int action, float x, float y);
	public native static void entryTouchEventMulti(int action, float x, float y, int index);
	public native static void entryAccelerometerEvent(int action, float x, float y, float z);
	public native static void entrySetVramSize(int size);
	public native static void setScreenSize(int width, int height);
	public native static void setInstanceCount(int count);
	public native static void setWiFiIPAddress(int address);
	public native static void setPackageName(String packageName);

	public native static void appInitialize(String strBuffer);
	public native static void appFinalize();

	public KmyRender(AssetManager assetManager) {
		mAssetMgr = assetManager;
	}
	public void initialize(String packageName, String strBuffer, int memSize) {
		// The flag is static, so a later KmyRender, such as one built by a recreated activity,
		// skips native setup. The VRAM size is set before entryInitialize.
		if(!gInitialized) {
			entrySetVramSize(memSize);
			entryInitialize(packageName);
			appInitialize(strBuffer);
			gInitialized = true;
		}
	}
	public void finalize() {
	}

	/**
	 * Shared across all KmyRender instances and sent to the engine on each resume.
	 */
	static int m_instanceCount = 0;
	static boolean gInitialized = false;
    public static int pixels[] = null;
	public static float[] metrics = null;
    public static AssetManager mAssetMgr;
}
