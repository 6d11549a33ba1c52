/*
 * Serializes App.cities into an XML tree of markers, then one country, then a city element per map
 * entry with a place element for each entry of that city's place list. The output goes to an
 * app-private file opened through the context that the constructor keeps in a static field.
 * Running the task calls saveMap on a background thread. saveMap may also be called directly, but
 * it needs an instance to have been constructed first so that the context is set. Write errors are
 * logged and the stream is closed in every case.
 */
package de.pridaria.util.xml;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import de.pridaria.App;
import de.pridaria.model.City;
import de.pridaria.model.Place;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the in-memory city and place map to the app-private file "pridaria.xml" off the UI
 * thread. saveMap uses the context stored by the most recent constructor call.
 */
public class PridariaXmlSerializer extends AsyncTask<Void, Void, Void> {

	private static Context mContext;

	public PridariaXmlSerializer(Context context) {
		mContext = context;
	}

	public static void saveMap() {
		XmlSerializer xml = Xml.newSerializer();
		FileOutputStream fos = null;

		// When the city map is null nothing is written and any existing file is left as it was.
		if (App.cities != null) {
			try {
				// MODE_PRIVATE replaces the previous file contents instead of appending to them.
				fos = mContext.openFileOutput("pridaria.xml",
						Context.MODE_PRIVATE);
				xml.setOutput(fos, "UTF-8");
				xml.startDocument("UTF-8", true);
				xml.startTag(null, "markers");

				xml.startTag(null, "country");

				for (int i = 0; i < App.cities.size(); i++) {
					final City city = App.cities.valueAt(i);

					xml.startTag(null, "city");
					// Numbers become text by concatenation with an empty string, so a uid of 42 is
					// written as "42". Optional string attributes are left out when null or empty,
					// so a reader sees them as absent rather than blank.
					xml.attribute(null, "uid", city.getUid() + "");
					if (!TextUtils.isEmpty(city.getMapsIcon())) {
						xml.attribute(null, "maps_icon", city.getMapsIcon());
					}
					xml.attribute(null, "lat", city.getLat() + "");
					xml.attribute(null, "lng", city.getLng() + "");
					if (!TextUtils.isEmpty(city.getName())) {
						xml.attribute(null, "name", city.getName());
					}
					xml.attribute(null, "zoom", city.getZoom() + "");

					for (int j = 0; j < city.getPlaceList().size(); j++) {
						final Place place = city.getPlaceList().valueAt(j);

						xml.startTag(null, "place");
						xml.attribute(null, "uid", place.getUid() + "");
						if (!TextUtils.isEmpty(place.getBikes())) {
							xml.attribute(null, "bikes", place.getBikes());
						}
						xml.attribute(null, "lat", place.getLat() + "");
						xml.attribute(null, "lng", place.getLng() + "");
						if (!TextUtils.isEmpty(place.getName())) {
							xml.attribute(null, "name", place.getName());
						}
						if (!TextUtils.isEmpty(place.getNumber())) {
							xml.attribute(null, "number", place.getNumber());
						}
						if (!TextUtils.isEmpty(place.getTerminal_type())) {
							xml.attribute(null, "terminal_type",
									place.getTerminal_type());
						}
						// Booleans are stored as "1" or "0" by attributeString.
						xml.attribute(null, "bike",
								attributeString(place.isBike()));
						xml.attribute(null, "as_of_date",
								place.getAsOfDate() + "");
						xml.attribute(null, "bike_types",
								place.getBikeTypes() + "");
						xml.attribute(null, "free_racks",
								String.valueOf(place.getFreeRacks()));

						xml.endTag(null, "place");
					}

					xml.endTag(null, "city");
				}

				xml.endTag(null, "country");

				xml.endTag(null, "markers");

				xml.endDocument();
				// Flushing before the finally block closes the stream ensures the buffered end
				// tags reach the file.
				xml.flush();
			} catch (IllegalArgumentException | IllegalStateException
					| IOException e) {
				// Serializer and I/O failures are logged and not rethrown, so the method returns
				// normally either way.
				Log.e("Pridaria.XML", e.getMessage());
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	private static String attributeString(boolean bool) {
		if (bool) {
			return "1";
		} else {
			return "0";
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		saveMap();

		return null;
	}

}
