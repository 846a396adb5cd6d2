// Stand-in for the bridge to the app's native layer, which is not in this project:
// it only logs the storage error that the native layer would show the user.
package com.tormeren.app.jni;

import android.util.Log;

public class JniInterface {
	public static void showIOException() {
		Log.e("JniInterface", "showIOException: the download could not be written");
	}
}
