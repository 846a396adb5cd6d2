/*
 * String helper for naming downloaded files.
 */
package com.tormeren.app.manager;

public class FileUtils {
	/** The name at the end of the url, after its last '/'. */
	public static String getFileName(String url) {
		// For ".../files/data.bin" this gives "data.bin"; with no '/', lastIndexOf is -1 and the
		// whole url comes back.
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
