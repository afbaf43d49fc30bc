/*
 * Hosts the native engine in an Android activity. onCreate builds a KmyRender and initializes the
 * engine. The GL renderer set up by initGLSurfaceView then drives it with surface-size updates and
 * one engine run per drawn frame, with the beforeRun and afterRun hooks around each run.
 * Lifecycle, focus, key and touch callbacks go to the same KmyRender, and the accelerometer is
 * registered only between onResume and onPause. The static s_self lets static code reach the
 * latest constructed activity.
 */
package com.drararel.kmy;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.tagmanager.PreviewActivitya;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class KmyActivity extends Activity {
	/**
	 * Sets s_self and raises the constructing thread's priority; the GL thread gets its own raise
	 * on its first frame.
	 */
	public KmyActivity() {
		s_self = this;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
	}

	/**
	 * 64 * 1024 * 1024 = 67108864 bytes, passed by onCreate to the engine before its
	 * initialization; a subclass can override it.
	 */
	public int getVramSize() {
		return 64 * 1024 * 1024;
	}

	public String getInitOption() {
		return "";
	}

	public GLSurfaceView.EGLConfigChooser getEGLConfigChooser() {
		return null;
	}

	/**
	 * The renderer callbacks use m_render, so onCreate must already have created it. Until this is
	 * called m_GLView stays null, which onResume and onPause check for.
	 */
	public void initGLSurfaceView(GLSurfaceView view) {
		m_GLView = view;
		// config and attach renderer on GLSurfaceview
		m_GLView.setEGLContextClientVersion(2);
		// A subclass returning a non-null chooser replaces the default 8/8/8 RGB with a 16-bit
		// depth config.
		GLSurfaceView.EGLConfigChooser eglConfigChooser = getEGLConfigChooser();
		if(eglConfigChooser != null) m_GLView.setEGLConfigChooser(eglConfigChooser);
		else  m_GLView.setEGLConfigChooser(8, 8, 8, 0, 16, 0);	// No alpha or stencil buffer, 16-bit depth buffer
		m_GLView.setZOrderMediaOverlay(true);
		m_GLView.setEGLWindowSurfaceFactory(new GLSurfaceView.EGLWindowSurfaceFactory() {
			public EGLSurface createWindowSurface(
					EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
				return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			}
			public void destroySurface(EGL10 egl, EGLDisplay display,
					EGLSurface surface) {
				egl.eglDestroySurface(display, surface);
			}
		});
		m_GLView.setRenderer(new GLSurfaceView.Renderer() {
			@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}
			@Override public void onSurfaceChanged(GL10 gl, int w, int h) {
				m_render.surfaceChanged(w, h);
			}
			@Override public void onDrawFrame(GL10 gl) {
				// The flag is static, so across all instances only the first drawn frame sets the
				// priority.
				if(!s_priority_set) {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
					s_priority_set = true;
				}
				beforeRun();
				m_render.run();
				afterRun();
			}
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the render before initialize, which sets the VRAM size and starts the engine once
		// per process.
		m_render = new KmyRender(getAssets());
		m_render.initialize(getPackageName(), getInitOption(), getVramSize());
	}
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus drives play/pause, separate from the resume/suspend pair driven by onResume and
		// onPause.
		if (hasFocus) m_render.play();
		else m_render.pause();
	}
	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return m_render.onKeyDown(keyCode, keyEvent);
	}
	/**
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		return m_render.onKeyUp(keyCode, keyEvent);
	}

	public void beforeRun() {
	}

	public void afterRun() {
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {
		super.onResume();
		// Resumes the GL thread, then the engine, and registers the sensor last so accelerometer
		// events only reach a resumed engine.
		if (m_GLView != null) m_GLView.onResume();
		m_render.resume();
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(m_render, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}
	/**
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(m_render);
		m_render.suspend();
		if (m_GLView != null) m_GLView.onPause();
		super.onPause();
	}
	/**
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent motionEvent) {
		m_render.onTouchEvent(motionEvent);
		// Returns the superclass result, so the engine's handling does not decide whether the
		// event counts as consumed.
		return super.onTouchEvent(motionEvent);
	}
	/**
	 * @see android.app.Activity#getPackageName()
	 */
	public String getPackageName() {
		// This value is what onCreate passes to the engine's initialize.
		return "";
	}
	protected GLSurfaceView					m_GLView;
    protected KmyRender						m_render;
    public static KmyActivity				s_self;
    public static boolean					s_priority_set = false;

	static {
		// Runs when the class is initialized, before any constructor, so the libraries are loaded
		// before onCreate calls native methods; stlport_shared is loaded before KmyCore.
		PreviewActivitya.a();
		System.loadLibrary("stlport_shared");
		System.loadLibrary("KmyCore");
	}
}
