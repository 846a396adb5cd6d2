/*
 * Gives the public Downloads folder as the save location, computed once when the class loads.
 */
package com.tormeren.app.manager;

import android.os.Environment;

public class AppConfig {
	// The folder that downloads are saved in, ending in '/'.
	public static String downloadPath = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			+ "/";
}
