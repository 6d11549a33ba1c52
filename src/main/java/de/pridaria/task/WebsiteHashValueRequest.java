/*
 * Fetches the text at the website hash-value URL off the main thread. On the UI thread it hands
 * that text to PridariaPullParser.parseHashValue and reports a non-empty hash or an error to an
 * optional listener. A malformed URL or an IOException leaves the result null. An empty parsed
 * value and any XmlPullParserException or IOException from parsing also end in the error callback.
 */
package de.pridaria.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.pridaria.R;
import de.pridaria.util.xml.PridariaPullParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParserException;

public class WebsiteHashValueRequest extends AsyncTask<Void, Void, String> {
    public interface OnFinishedListener {
        void onHashValueLoadingSuccess(String hashValue);

        void onHashValueLoadingError();
    }

    private final OnFinishedListener listener;
    private final Context context;

    public WebsiteHashValueRequest(Context context, OnFinishedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null when the URL resource is malformed.
        String result = null;
        URL url;
        try {
            url = new URL(context.getString(R.string.website_hash_value_url));
            result = loadHashValue(url);
        } catch (MalformedURLException e) {
        }

        return result;
    }

    /**
     * Reads the whole response into a string. Returns null on an IOException and an empty string
     * for an empty body.
     */
    private String loadHashValue(URL url) {
        BufferedInputStream input = null;
        String responseString = null;

        try {
            input = new BufferedInputStream(url.openStream());

            byte[] contents = new byte[1024];
            int bytesRead = 0;
            // Starting from an empty string lets a successful read of an empty body return ""
            // rather than null.
            responseString = "";

            while ((bytesRead = input.read(contents)) != -1) {
                // Each 1024-byte chunk is decoded separately with the platform default charset and
                // appended by string concatenation.
                responseString += new String(contents, 0, bytesRead);
            }

            input.close();
        } catch (IOException e) {
            // Text read before the failure is discarded, so a partial response is never parsed.
            responseString = null;
        } finally {
            // Closes the stream when an exception skipped the explicit close. input is still null
            // if openStream failed.
            IOUtils.closeQuietly(input);
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Parsing runs here on the UI thread, not in doInBackground.
            final String hashValue = PridariaPullParser.parseHashValue(result);
            if (!TextUtils.isEmpty(hashValue)) {
                if (listener != null) {
                    listener.onHashValueLoadingSuccess(hashValue);
                }
            } else {
                if (listener != null) {
                    listener.onHashValueLoadingError();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            if (listener != null) {
                listener.onHashValueLoadingError();
            }
        }
    }
}
