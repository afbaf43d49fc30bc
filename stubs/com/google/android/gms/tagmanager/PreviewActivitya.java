// Stand-in for the Play services tag manager class whose a() KmyActivity's static block calls; it
// does nothing.
package com.google.android.gms.tagmanager;

public class PreviewActivitya {
	public static void a() {
	}
}
