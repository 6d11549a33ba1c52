/*
 * Turns XML into the app's model objects with XmlPullParser, one static method per document kind:
 * a stored city and place map file, an RFID response, a single rental, an account with its user
 * and rentals, and the version attribute of a deploy tag. Each method walks start tags in document
 * order and fills objects from attributes by name, ignoring unknown tags and attributes. Attribute
 * text goes through small helpers that turn empty or unparseable numbers into 0 or null and only
 * "1" into true, so a malformed value does not abort a parse. The string parsers return null for
 * empty input or when the expected tag is absent.
 */
package de.pridaria.util.xml;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import de.pridaria.model.Account;
import de.pridaria.model.Bike;
import de.pridaria.model.City;
import de.pridaria.model.Place;
import de.pridaria.model.RFIDResponse;
import de.pridaria.model.Rental;
import de.pridaria.model.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PridariaPullParser {

	public static SparseArray<City> parseMap(Context mContext,
			long as_of_date, String todo) throws XmlPullParserException,
			FileNotFoundException, IOException, ArrayIndexOutOfBoundsException {
			
		InputStream inputStream = null;
		SparseArray<City> cityList = new SparseArray<City>();

		String file = "";
		try {
			if ("MAP".equals(todo)) {
				file = "pridaria.xml";
				inputStream = mContext.openFileInput(file);
			} else if ("UPDATE".equals(todo)) {
				file = "pridaria_update.xml";
				inputStream = mContext.openFileInput(file);
			}

			if (inputStream != null) {
				// Holds the place array of the most recent city; it stays null until the first
				// city tag, so places before any city are skipped.
				SparseArray<Place> placeList = null;
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				// A null encoding lets the parser detect the encoding from the document itself.
				xpp.setInput(inputStream, null);

				City city = null;
				for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
						.next()) {

					if (eventType == XmlPullParser.START_TAG) {
						switch (xpp.getName()) {
						case "city":
							city = new City();

							// Each city gets a fresh array, passed to setPlaceList before any of
							// its places are read; the place tags that follow, up to the next city
							// tag, are put into this array whatever their nesting.
							placeList = new SparseArray<Place>();
							city.setPlaceList(placeList);

							for (int m = 0; m < xpp.getAttributeCount(); m++) {
								switch (xpp.getAttributeName(m)) {
								case "lat":
									city.setLat(attributeDouble(xpp
											.getAttributeValue(m)));
									break;
								case "lng":
									city.setLng(attributeDouble(xpp
											.getAttributeValue(m)));
									break;
								case "maps_icon":
									city.setMapsIcon(xpp.getAttributeValue(m));
									break;
								case "name":
									city.setName(xpp.getAttributeValue(m));
									break;
								case "uid":
									city.setUid(attributeInt(xpp
											.getAttributeValue(m)));
									break;
								case "zoom":
									city.setZoom(attributeInt(xpp
											.getAttributeValue(m)));
									break;
								default:
								}
							}
							
							// Keyed by the parsed uid, so a later city with the same uid replaces
							// the earlier one in the SparseArray.
							cityList.put(city.getUid(), city);

							break;
						case "place":
							if (placeList != null) {
								Place place = new Place();

								for (int m = 0; m < xpp.getAttributeCount(); m++) {
									switch (xpp.getAttributeName(m)) {
									case "bikes":
										place.setBikes(xpp.getAttributeValue(m));
										break;
									case "lat":
										place.setLat(attributeDouble(xpp
												.getAttributeValue(m)));
										break;
									case "lng":
										place.setLng(attributeDouble(xpp
												.getAttributeValue(m)));
										break;
									case "name":
										place.setName(xpp.getAttributeValue(m));
										break;
									case "number":
										place.setNumber(xpp
												.getAttributeValue(m));
										break;
									case "terminal_type":
										place.setTerminal_type(xpp
												.getAttributeValue(m));
										break;
									case "uid":
										place.setUid(attributeInt(xpp
												.getAttributeValue(m)));
										break;
									case "bike":
										place.setBike(attributeBoolean(xpp
												.getAttributeValue(m)));
										break;
									case "as_of_date":
										place.setAsOfDate(attributeLong(xpp
												.getAttributeValue(m)));
										break;
									case "free_racks":
										place.setFreeRacks(attributeInt(xpp
												.getAttributeValue(m)));
										break;
									case "bike_types":
										place.setBikeTypes(xpp
												.getAttributeValue(m));
										break;
									default:

									}
								}
								// A place whose own as_of_date is 0, e.g. as_of_date="" or "abc",
								// both parsed to 0 by attributeLong, takes the caller's
								// as_of_date, unless that is also 0.
								if (place.getAsOfDate() == 0 && as_of_date != 0) {
									place.setAsOfDate(as_of_date);
								}
								// Places are keyed by uid within their city, so a duplicate uid
								// keeps only the last place.
								placeList.put(place.getUid(), place);
							}
							break;
						default:
						}
					}
				}
			}
		} finally {
			// Closes the file even when parsing throws; the exception itself still reaches the
			// caller.
			IOUtils.closeQuietly(inputStream);
		}

		return cityList;
	}

	public static RFIDResponse parseRFID(String unparsedXML)
			throws XmlPullParserException, IOException,
			ArrayIndexOutOfBoundsException {
		
		// Either a User or a Bike is returned as the RFIDResponse; bike is kept apart so that a
		// bike never overrides a user.
		RFIDResponse rfidResponse = null;
		Bike bike = null;

		if (!TextUtils.isEmpty(unparsedXML)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(unparsedXML));
            
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
					.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					switch(xpp.getName()) {
						case "user":
							User usr = new User();
							// Each user tag replaces rfidResponse, so the last user in the
							// document wins.
							rfidResponse = usr;
							
							for (int m = 0; m < xpp.getAttributeCount(); m++) {
								switch (xpp.getAttributeName(m)) {
									case "mobile":
										usr.setMobile(xpp.getAttributeValue(m));
										break;
									case "loginkey":
										usr.setLoginkey(xpp.getAttributeValue(m));
										break;
									case "active":
										usr.setActive(attributeBoolean(xpp.getAttributeValue(m)));
										break;
									case "lang":
										usr.setLang(xpp.getAttributeValue(m));
										break;
									case "domain":
										usr.setDomain(xpp.getAttributeValue(m));
										break;
									case "currency":
										usr.setCurrency(xpp.getAttributeValue(m));
										break;
									case "payment":
										usr.setPayment(xpp.getAttributeValue(m));
										break;
									case "city_operator":
										usr.setCity_operator(attributeBoolean(xpp.getAttributeValue(m)));
										break;
									case "team_owner":
										usr.setTeam_owner(attributeBoolean(xpp.getAttributeValue(m)));
										break;
									case "rfid_uids":
										usr.setRfid_uids(xpp.getAttributeValue(m));
										break;
									case "team_id":
										usr.setTeam_id(xpp.getAttributeValue(m));
										break;
									case "bikes":
										usr.setBikes(xpp.getAttributeValue(m));
										break;
									default:
								}
							}				
							break;
						case "bike":
							// Only the last bike tag is kept.
							bike = new Bike();
							
							for (int m = 0; m < xpp.getAttributeCount(); m++) {
								switch (xpp.getAttributeName(m)) {
									case "number":
										bike.setNumber(xpp.getAttributeValue(m));
										break;
									case "state":
										bike.setState(xpp.getAttributeValue(m));
										break;
									default:
								}
							}				
							break;
						default:
					}
				}
			}
		}
		
		// A user found anywhere takes precedence; the last bike is returned only when no user tag
		// was seen, and null when neither appears or the input is empty.
		if(rfidResponse == null) {
			if(bike != null) rfidResponse = bike;
		}
		
		return rfidResponse;
	}

	public static Rental parseRental(String unparsedXML)
			throws XmlPullParserException, IOException,
			ArrayIndexOutOfBoundsException {
		
		Rental rental = null;

		if (!TextUtils.isEmpty(unparsedXML)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(unparsedXML));
            
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
					.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					switch(xpp.getName()) {
						case "rental":
							// Each rental tag creates a new object, so only the last rental in the
							// document is returned, and null if there is none.
							rental = new Rental();
							
							for (int m = 0; m < xpp.getAttributeCount(); m++) {
								switch (xpp.getAttributeName(m)) {
									case "id":
										// attributeInteger gives null rather than 0 for an empty
										// or unparseable value, e.g. id="" or id="x".
										rental.setId(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "bike":
										rental.setBike(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "code":
										rental.setCode(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "end_place":
										rental.setEnd_place(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "end_time":
										rental.setEnd_time(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "price":
										rental.setPrice(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "price_service":
										rental.setPrice_service(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "start_place":
										rental.setStart_place(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "start_time":
										rental.setStart_time(attributeInteger(xpp.getAttributeValue(m)));
										break;
									default:
								}
							}				
							break;
						default:
					}
				}
			}
		}
		return rental;
	}
	
	public static Account parseList(String unparsedXML)
			throws XmlPullParserException, IOException,
			ArrayIndexOutOfBoundsException {
		
		Account account = null;

		if (!TextUtils.isEmpty(unparsedXML)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(unparsedXML));
            
			// user and account are tracked apart because the tags may come in either order: a user
			// read before the account tag is attached when the account is created, and one read
			// after it is attached at once.
			User user = null;
			Rental rental = null;
			
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
					.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					switch(xpp.getName()) {
						case "user":
							user = new User();
							
							for (int m = 0; m < xpp.getAttributeCount(); m++) {
								switch (xpp.getAttributeName(m)) {
									case "mobile":
										user.setMobile(xpp.getAttributeValue(m));
										break;
									case "loginkey":
										user.setLoginkey(xpp.getAttributeValue(m));
										break;
									case "active":
										user.setActive(attributeBoolean(xpp.getAttributeValue(m)));
										break;
									case "lang":
										user.setLang(xpp.getAttributeValue(m));
										break;
									case "domain":
										user.setDomain(xpp.getAttributeValue(m));
										break;
									case "currency":
										user.setCurrency(xpp.getAttributeValue(m));
										break;
									case "payment":
										user.setPayment(xpp.getAttributeValue(m));
										break;
									case "city_operator":
										user.setCity_operator(attributeBoolean(xpp.getAttributeValue(m)));
										break;
									case "team_owner":
										user.setTeam_owner(attributeBoolean(xpp.getAttributeValue(m)));
										break;
									case "rfid_uids":
										user.setRfid_uids(xpp.getAttributeValue(m));
										break;
									case "team_id":
										user.setTeam_id(xpp.getAttributeValue(m));
										break;
									case "bikes":
										user.setBikes(xpp.getAttributeValue(m));
										break;
									default:
								}
							}
							
							if(account != null) {
								account.setUser(user);
							}
							break;
						case "account":
							// A second account tag starts over with an empty rental list but keeps
							// the latest user; rentals read earlier stay with the discarded
							// account.
							account = new Account();
							account.setRentalList(new ArrayList<Rental>());
							if(user != null) {
								account.setUser(user);
							}
							break;
						case "rental":
							rental = new Rental();
							
							for (int m = 0; m < xpp.getAttributeCount(); m++) {
								switch (xpp.getAttributeName(m)) {
									case "id":
										rental.setId(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "bike":
										rental.setBike(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "code":
										rental.setCode(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "end_place":
										rental.setEnd_place(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "end_time":
										rental.setEnd_time(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "price":
										rental.setPrice(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "price_service":
										rental.setPrice_service(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "start_place":
										rental.setStart_place(attributeInteger(xpp.getAttributeValue(m)));
										break;
									case "start_time":
										rental.setStart_time(attributeInteger(xpp.getAttributeValue(m)));
										break;
									default:
								}
							}	
							
							// Rentals seen before any account tag are dropped; once an account
							// exists they are appended in document order.
							if(account != null) {
								account.getRentalList().add(rental);
							}
							
							break;
						default:
					}
				}
			}
		}
		// Null when the input is empty or has no account tag, even if user or rental tags were
		// present.
		return account;
	}
	
	/**
	 * parse hash-value (the "version" attribute of the "deploy" tag)
	 * 
	 * @param unparsedXML
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static String parseHashValue(String unparsedXML)
			throws XmlPullParserException, IOException {
		if (!TextUtils.isEmpty(unparsedXML)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(unparsedXML));

			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
					.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					switch (xpp.getName()) {
					case "deploy":
						for (int m = 0; m < xpp.getAttributeCount(); m++) {
							switch (xpp.getAttributeName(m)) {
							case "version":
								// Returns at the first deploy tag that has a version attribute; a
								// deploy tag without one does not stop the scan, and null is
								// returned if none is found.
								return xpp.getAttributeValue(m);
							default:
							}
						}
						break;
					default:
					}
				}
			}
		}

		return null;
	}

	/**
	 * Only the exact string "1" is true; "true", "0", null and an empty string all give false.
	 */
	private static boolean attributeBoolean(String s) {
		return "1".equals(s);
	}

	/**
	 * Parses a decimal int, e.g. "42" gives 42; null or empty gives 0 silently, while non-numeric
	 * or out-of-range input such as "4.2" or "3000000000" gives 0 after logging the parse error.
	 */
	private static int attributeInt(String s) {
		int i = 0;
		try {
			if (!TextUtils.isEmpty(s)) {
				i = Integer.parseInt(s);
			}
		} catch (NumberFormatException e) {
			Log.e("Pridaria", e.getMessage());
		}
		return i;
	}

	/**
	 * Same parsing as attributeInt but with null as the fallback, e.g. "7" gives 7 and "" gives
	 * null.
	 */
	private static Integer attributeInteger(String s) {
		Integer i = null;
		try {
			if (!TextUtils.isEmpty(s)) {
				i = Integer.parseInt(s);
			}
		} catch (NumberFormatException e) {
			Log.e("Pridaria", e.getMessage());
		}
		return i;
	}
	
	/**
	 * Long counterpart of attributeInt, used for as_of_date: "123" gives 123, and a bad value
	 * gives 0, which parseMap treats as missing.
	 */
	private static long attributeLong(String s) {
		long i = 0;
		try {
			if (!TextUtils.isEmpty(s)) {
				i = Long.parseLong(s);
			}
		} catch (NumberFormatException e) {
			Log.e("Pridaria", e.getMessage());
		}
		return i;
	}

	/**
	 * Parses coordinates, e.g. "52.52" gives 52.52; an empty or non-numeric value gives 0.0, so a
	 * malformed lat or lng becomes 0.
	 */
	private static double attributeDouble(String s) {
		double d = 0;
		try {
			if (!TextUtils.isEmpty(s)) {
				d = Double.parseDouble(s);
			}
		} catch (NumberFormatException e) {
			Log.e("Pridaria", e.getMessage());
		}
		return d;
	}
}
