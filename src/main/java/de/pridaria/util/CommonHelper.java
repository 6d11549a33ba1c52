package de.pridaria.util;

import android.location.Location;

/**
 * Helpers the screens share.
 */
public class CommonHelper {

	/**
	 * Appends the location as lat and lng query parameters, after '?' or '&' as the URL needs. A
	 * null location leaves the URL unchanged.
	 */
	public static String addLocationToUrl(String url, Location location) {
		if (url == null || location == null) {
			return url;
		}
		return url + (url.indexOf('?') > -1 ? "&" : "?") + "lat=" + location.getLatitude() + "&lng="
				+ location.getLongitude();
	}
}
