/*
 * Drives the launcher under Robolectric and checks, through the lines logged under the KmyCore
 * tag, which engine calls each lifecycle step, input event and render callback produces. engine()
 * drains and clears the shadow log, so tests call it just before the step under test to drop
 * earlier lines. Static engine state such as the init flag and instance count carries over between
 * tests in the process.
 */
package com.drararel.kmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KmyActivityTest {
	/** The launcher with a config chooser and run hooks of its own; the hooks log beside the engine. */
	public static class HookedActivity extends MainActivity {
		final GLSurfaceView.EGLConfigChooser chooser = (egl, display) -> null;
		@Override public GLSurfaceView.EGLConfigChooser getEGLConfigChooser() { return chooser; }
		/**
		 * The hooks log under the engine's tag so their order around entryRun shows in the same
		 * drained list.
		 */
		@Override public void beforeRun() { Log.i("KmyCore", "beforeRun"); }
		@Override public void afterRun() { Log.i("KmyCore", "afterRun"); }
	}

	/** The lines that reached the engine since the last call. */
	private static List<String> engine() {
		List<String> lines = new ArrayList<>();
		// Collects only this tag's messages, then clears the whole shadow log so the next call
		// sees only later lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KmyCore")) lines.add(item.msg);
		ShadowLog.clear();
		return lines;
	}

	private static MainActivity launch() {
		// setup() goes through create, start and resume, so launch lines are already logged and
		// must be drained before the step under test.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test public void launchInitializesTheEngineOncePerProcess() {
		// The flag is static and survives earlier tests; clearing it makes this create run the
		// one-time initialization again.
		KmyRender.gInitialized = false;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(List.of("entrySetVramSize 67108864", "entryInitialize " + activity.getPackageName(),
				"appInitialize " + activity.getInitOption()), engine());
		assertSame(activity.m_GLView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// A second create with the flag already set is expected to log nothing.
		Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(List.of(), engine());
	}

	@Test public void glViewDrawsEngineFramesBetweenTheHooks() {
		GLSurfaceView fixed = Robolectric.buildActivity(MainActivity.class).create().get().m_GLView;
		// Without an override the view's chooser is expected to ask for a 16-bit depth buffer,
		// read by reflection from private GLSurfaceView fields.
		assertEquals(16, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(fixed, "mEGLConfigChooser"), "mDepthSize"));
		HookedActivity activity = Robolectric.buildActivity(HookedActivity.class).create().get();
		GLSurfaceView view = activity.m_GLView;
		assertEquals(2, (int) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
		assertSame(activity.chooser, ReflectionHelpers.getField(view, "mEGLConfigChooser"));
		// Calling the renderer directly with a null GL runs the frame logic without a real
		// surface.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		engine();
		renderer.onSurfaceChanged(null, 640, 480);
		renderer.onDrawFrame(null);
		assertEquals(List.of("setScreenSize 640 480", "beforeRun", "entryRun 0", "afterRun"), engine());
	}

	@Test public void resumeAndPauseDriveTheEngine() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
		// The count is static and grows with each resume across tests, so it is read just before
		// this resume: 3 here expects setInstanceCount 4.
		int resumes = KmyRender.m_instanceCount;
		engine();
		controller.resume();
		assertEquals(List.of("setInstanceCount " + (resumes + 1), "entryResume", "appResume"), engine());
		controller.pause();
		assertEquals(List.of("appSuspend", "entrySuspend"), engine());
	}

	@Test public void focusPlaysAndPauses() {
		MainActivity activity = launch();
		engine();
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);
		assertEquals(List.of("appPlay", "appPause"), engine());
	}

	@Test public void onlyBackReachesTheEngine() {
		MainActivity activity = launch();
		engine();
		// Back is consumed on down and up, sending action 0 then 1; other keys return false and
		// send nothing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertEquals(List.of("entryKeyEvent 0 1", "entryKeyEvent 1 1"), engine());
	}

	/** A touch by two pointers, ids 5 and 6, at (0, 20) and (10, 20). */
	private static MotionEvent touch(int action) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 5 + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * i;
			coords[i].y = 20;
		}
		// Time 0, two pointers, no meta or button state, precision 1, and device, edge flags,
		// source and flags all 0.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test public void touchPointersAreSentWithTheNativeAction() {
		MainActivity activity = launch();
		int[][] actions = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 1}, {MotionEvent.ACTION_MOVE, 2},
				{MotionEvent.ACTION_CANCEL, 3}};
		for (int[] action : actions) {
			engine();
			activity.onTouchEvent(touch(action[0]));
			// Each pointer goes out as its own call of action, x, y and pointer id.
			assertEquals(List.of("entryTouchEventMulti " + action[1] + " 0 20 5",
					"entryTouchEventMulti " + action[1] + " 10 20 6"), engine());
		}
		// Pointer down and up send the acting pointer alone: the second goes down, the first lifts.
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		assertEquals(List.of("entryTouchEventMulti 0 10 20 6"), engine());
		// POINTER_UP with no index bits acts on index 0, so pointer 5 lifts.
		activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP));
		assertEquals(List.of("entryTouchEventMulti 1 0 20 5"), engine());
		activity.onTouchEvent(touch(MotionEvent.ACTION_OUTSIDE));
		assertEquals(List.of(), engine());
	}

	@Test public void accelerometerReachesTheEngineWhileResumed() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(android.content.Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before start and resume so it exists when the activity registers for
		// it.
		sensors.addSensor(accelerometer);
		controller.start().resume();
		SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build();
		engine();
		sensors.sendSensorEventToListeners(event);
		assertEquals(List.of("entryAccelerometerEvent 0 1 2 3"), engine());
		controller.pause();
		engine();
		// After pause the same event is expected to reach nothing.
		sensors.sendSensorEventToListeners(event);
		assertEquals(List.of(), engine());
	}

	@Test public void fontImageIsWhiteTextFromTheCentreInA256Stride() {
		// A size of 100 must give the same image as 64.
		int[] capped = KmyRender.getFontImage("W", 100).clone();
		assertArrayEquals(capped, KmyRender.getFontImage("W", 64));
		int white = 0;
		for (int p = 0; p < capped.length; p++) {
			if (capped[p] == 0) continue;
			assertEquals(0xFFFFFF, capped[p] & 0xFFFFFF);
			// Set pixels must lie at column 124 or more and row 132 or less of a 256-wide buffer:
			// p = 256 * 130 + 128 passes, 256 * 133 + 128 fails.
			assertTrue(p % 256 >= 124 && p / 256 <= 132);
			if (capped[p] == 0xFFFFFFFF) white++;
		}
		assertTrue(white > 100);
		float[] metrics = KmyRender.getFontMetrics(20);
		// Expected ordering at size 20: the first two values negative and ordered, the next two
		// positive and ordered, the fifth at least the span from first to fourth.
		assertTrue(metrics[0] <= metrics[1] && metrics[1] < 0 && 0 < metrics[2] && metrics[2] <= metrics[3]);
		assertTrue(metrics[4] >= metrics[3] - metrics[0]);
		// Widths add per character: two W measure twice one, within 0.01.
		assertEquals(2 * KmyRender.getFontWidth("W", 20), KmyRender.getFontWidth("WW", 20), 0.01f);
	}

	@Test public void assetManagerOfThePackage() {
		launch();
		assertNotNull(KmyRender.getAssetMgr("com.drararel.kmy"));
	}
}
