package com.drararel.kmy;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The launcher: shows the engine in a GL view.
 */
public class MainActivity extends KmyActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLSurfaceView view = new GLSurfaceView(this);
		initGLSurfaceView(view);
		setContentView(view);
	}
}
