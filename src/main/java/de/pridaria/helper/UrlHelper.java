/*
 * Builds URLs by plain concatenation of the home_url resource (read once at construction), the
 * page_nfc resource and the bike name, with no separator or encoding added.
 */
package de.pridaria.helper;

import android.content.Context;

import de.pridaria.R;

public class UrlHelper {

    private final Context context;
    private final String baseUrl;

    public UrlHelper(Context context) {
        this.context = context;
        baseUrl = context.getResources().getString(R.string.home_url);
    }

    public String getNfcUrlForBikeName(String bikeName) {
        return baseUrl + context.getResources().getString(R.string.page_nfc) + bikeName;
    }
}
