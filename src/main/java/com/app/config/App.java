/*
 * Holds one static flag, off by default, shared across the program.
 */
package com.app.config;

public class App {
	// Switches on the download debug logs.
	public static boolean debug = false;
}
