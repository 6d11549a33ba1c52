/*
 * Static settings for the backend: the base URL that LockCodeRepo hands to Retrofit, plus an API
 * key and an API version.
 */
package com.zallador.nextbikecardemulation.backend;

public class ApiSettings {
	public static String BASE_URL = "https://api.pridaria.net/";
	/**
	 * needed for Nextbikes server.
	 */
	public static String API_KEY = "YOUR_API_KEY";
    public static String API_VERSION = "1.0";
}
