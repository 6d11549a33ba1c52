/*
 * Downloads flexzone JSON from a URL resource off the main thread, turns it into Flexzone objects
 * with polygon coordinates, and caches the raw JSON in private SharedPreferences. The JSON is
 * saved only after it has parsed, so the cache never holds a body that failed to parse.
 * onPostExecute passes the list to an optional listener, or reports failure when doInBackground
 * returned null. Static helpers let callers check for the cached JSON and parse it without a
 * network request, using the same parser and preferences file.
 */
package de.pridaria.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.pridaria.R;
import de.pridaria.model.Flexzone;
import de.pridaria.model.json.FlexzonesJSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FlexzoneLoaderTask extends AsyncTask<Void, Void, List<Flexzone>> {
    /**
     * Preference key under which the raw JSON response is stored.
     */
    private static final String KEY_FLEXZONES = "de.pridaria.task.KEY_FLEXZONES";
    /**
     * Name of the private preferences file shared by the save, check and load helpers.
     */
    private static final String KEY_PREFS = "de.pridaria.task.FLEXZONES_PREFS";

    private static final String TAG = "FlexzoneLoaderTask";

    private final OnFlexzoneLoaderListener listener;
    private final Context context;

    public FlexzoneLoaderTask(Context context, OnFlexzoneLoaderListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected List<Flexzone> doInBackground(Void... params) {
        BufferedInputStream input = null;

        try {
            URL url = new URL(context.getString(R.string.flexzones_url));
            if (url != null) {
                input = new BufferedInputStream(url.openStream());

                // Reads the stream in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                byte[] contents = new byte[1024];
                int bytesRead = 0;
                // The bytes are decoded once at the end, so no character is split between chunks.
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                while ((bytesRead = input.read(contents)) != -1) {
                    responseBytes.write(contents, 0, bytesRead);
                }
                String responseString = responseBytes.toString("UTF-8");

                input.close();

                if (responseString != null && !TextUtils.isEmpty(responseString)) {
                    List<Flexzone> flexzoneList = parseFlexzonesFromJson(responseString);
                    // Parsing comes first, so a RuntimeException from a bad body skips the save
                    // and the previous cache survives.
                    saveFlexzonesJsonResponseToPreferences(responseString);
                    return flexzoneList;
                }
            }
        } catch (IOException e) {

        } catch (RuntimeException e) {
            // A body that is no flexzone JSON, or a feature without geometry, is a failure too.
        } finally {
            // Closes the stream when an exception skipped the explicit close. input is still null
            // if opening the URL failed.
            IOUtils.closeQuietly(input);
        }

        // Reached after an IOException, an empty body or one that does not parse. onPostExecute
        // turns null into onLoadingFlexzonesFailed.
        return null;
    }

    /**
     * Gson maps the text onto FlexzonesJSON. Null features and features without properties are
     * skipped, while a feature with properties but no geometry throws. doInBackground catches that
     * as a RuntimeException.
     */
    private static List<Flexzone> parseFlexzonesFromJson(String jsonResponse) {
        FlexzonesJSON flexzonesJSON = new Gson().fromJson(jsonResponse, FlexzonesJSON.class);
        List<Flexzone> flexzones = new ArrayList<Flexzone>();

        for (FlexzonesJSON.Feature flexzoneModel : flexzonesJSON.flexzones) {
            if (flexzoneModel != null && flexzoneModel.properties != null) {
                Flexzone flexzone = new Flexzone();
                flexzone.setName(flexzoneModel.properties.name);
                flexzone.setColor(flexzoneModel.properties.color);

                // Only the first coordinate list of each feature becomes the flexzone outline.
                // Each entry is a two-number array.
                List<double[]> flexzoneCoordinates = flexzoneModel.geometry.coordinates.get(0);
                for (double[] flexzoneCoordinate : flexzoneCoordinates) {
                    // Pairs are stored longitude first, so [13.4, 52.5] becomes LatLng(52.5,
                    // 13.4).
                    LatLng latLngCoordinate = new LatLng(flexzoneCoordinate[1],
                            flexzoneCoordinate[0]);
                    flexzone.addCoordinate(latLngCoordinate);
                }

                flexzones.add(flexzone);
            }
        }

        return flexzones;
    }

    @Override
    protected void onPostExecute(List<Flexzone> result) {
        // A null result stands for every failure case in doInBackground. An empty list still
        // counts as success.
        if (result != null) {
            if (listener != null) {
                listener.onLoadingFlexzonesSucces(result);
            }
        } else {
            if (listener != null) {
                listener.onLoadingFlexzonesFailed();
            }
        }
    }

    private void saveFlexzonesJsonResponseToPreferences(String flexzoneJson) {
        final SharedPreferences sharedPreferences = getPreferences(context);
        if (sharedPreferences != null) {
            // commit writes synchronously, which is acceptable here because this runs from
            // doInBackground.
            sharedPreferences.edit().putString(KEY_FLEXZONES, flexzoneJson).commit();
        }
    }

    /**
     * Only checks that the key exists, not that the stored JSON still parses.
     */
    public static boolean areCachedFlexzonesAvailable(Context context) {
        final SharedPreferences sharedPreferences = getPreferences(context);
        return (sharedPreferences != null && sharedPreferences.contains(KEY_FLEXZONES));
    }

    /**
     * Parses on the calling thread. Returns null when nothing is cached, because the default for a
     * missing key is the empty string.
     */
    public final static List<Flexzone> getFlexzonesFromCachedFlexzonJsonData(Context context) {
        final SharedPreferences sharedPreferences = getPreferences(context);
        final String flexzoneJson = sharedPreferences.getString(KEY_FLEXZONES, "");
        if (flexzoneJson != null && !TextUtils.isEmpty(flexzoneJson)) {
            return parseFlexzonesFromJson(flexzoneJson);
        } else {
            return null;
        }
    }

    /**
     * A null context yields null preferences, which the save and availability check both tolerate.
     */
    private static SharedPreferences getPreferences(Context context) {
        return (context != null) ? context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                : null;
    }

    /**
     * Both callbacks run on the UI thread, from onPostExecute.
     */
    public interface OnFlexzoneLoaderListener {
        void onLoadingFlexzonesSucces(List<Flexzone> flexzones);

        void onLoadingFlexzonesFailed();
    }
}
