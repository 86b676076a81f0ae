/*
 * Ad server settings from system properties: adserver.uri with a built-in fallback, and
 * adserver.debug, which is true only for "true" in any case.
 */
package com.dorrinex.lib.util;

public class AdServerConsts {
	public static String baseURI() {
		return System.getProperty("adserver.uri", "http://ads.nexo.example/getad");
	}
	
	public static boolean debug() {
		return Boolean.getBoolean("adserver.debug");
	}
}
