package de.pridaria.util;

import android.content.res.Resources;

public class Utils {

	/**
	 * Converts dp to pixels with the display's density.
	 */
	public static float convertDpToPixel(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
