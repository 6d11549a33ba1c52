package de.pridaria.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.SparseArray;

import de.pridaria.App;
import de.pridaria.model.Account;
import de.pridaria.model.Bike;
import de.pridaria.model.City;
import de.pridaria.model.RFIDResponse;
import de.pridaria.model.Rental;
import de.pridaria.model.User;
import de.pridaria.task.listener.OnTaskCompleteListener;
import de.pridaria.util.xml.PridariaPullParser;
import de.pridaria.util.xml.PridariaXmlSerializer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * Download files with this task, that runs in background thread asynchronously. 
 * This feature removes the loading of our dialogs/application on UI thread
 * 
 *
 */
public class DownloadFilesTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "DownloadFilesTask";

	private Context mContext = null;

	/**
	 * An AsyncTask can execute only once, so getInstance replaces a finished instance, or one that
	 * was cancelled while running.
	 */
	private static DownloadFilesTask mDownloadFilesTaskInstance = null;

	private String type;
	private long as_of_date = 0;

	/**
	 * Parallel queues: entry i of listenerList belongs to entry i of queueList, and index 0 is the
	 * download currently running. Both heads are removed together when it ends.
	 */
	private static ArrayList<String[]> queueList = new ArrayList<String[]>();
	private static ArrayList<OnTaskCompleteListener> listenerList = new ArrayList<OnTaskCompleteListener>();

	private DownloadFilesTask(Context iContext) {
		mContext = iContext;
	}

	/**
	 * Returns the shared task instance, creating a new one if none exists, the
	 * running one was cancelled or the previous one has finished.
	 *
	 * @param iContext
	 * @return
	 */
	public static DownloadFilesTask getInstance(Context iContext) {
		if (mDownloadFilesTaskInstance == null) {
			mDownloadFilesTaskInstance = new DownloadFilesTask(iContext);
		}

		if (mDownloadFilesTaskInstance != null) {
			if (mDownloadFilesTaskInstance.getStatus() == AsyncTask.Status.RUNNING) {
				if (mDownloadFilesTaskInstance.isCancelled()) {
					mDownloadFilesTaskInstance = new DownloadFilesTask(iContext);
				}
			}
		}

		if (mDownloadFilesTaskInstance != null) {
			if (mDownloadFilesTaskInstance.getStatus() == AsyncTask.Status.FINISHED)
				mDownloadFilesTaskInstance = new DownloadFilesTask(iContext);
		}
		return mDownloadFilesTaskInstance;
	}

	/**
	 * Do all our file tasks here in this section. Download xml information and save to a file, etc.
	 */
	@Override
	protected String doInBackground(String... urlandtype) {
		// Two arguments whose second is a known type form a typed request. Any other call treats
		// every argument as a URL to save under its own file name.
		type = null;
		String retString = null, url = null;

		if (urlandtype.length == 2) {
			if ("MAP".equals(urlandtype[1]) || "RFID".equals(urlandtype[1]) || "UPDATE".equals(urlandtype[1])
					|| "RENT".equals(urlandtype[1]) || "REGISTER".equals(urlandtype[1]) || "LIST".equals(urlandtype[1])) {
				url = urlandtype[0];
				type = urlandtype[1];
			}
		}
		
		if (type == null) {
			for (int i = 0; i < urlandtype.length; i++) {
				downloadAndSaveFile(urlandtype[i]);
			}
		}
		
		if ("MAP".equals(type) && url != null) {
			downloadMap(url);
		} else if ("UPDATE".equals(type) && url != null) {
			// The timestamp is taken before the download starts and later handed to the parser.
			as_of_date = System.currentTimeMillis();
			downloadAndSaveFile(url, "pridaria_update.xml");
		} else if ("RFID".equals(type) && url != null) {
			// For RFID the first argument is the RFID value appended to the query, not a URL.
			retString = downloadAndReturnString("https://api.example/api/findRfid.xml?apikey=YOUR_API_KEY&rfid=" + url);
		} else if (("RENT".equals(type) || "REGISTER".equals(type) || "LIST".equals(type)) && url != null) {
			retString = downloadAndReturnString(url);
		}
		return retString;
	}

	@Override
	protected void onPostExecute(String result) {
		// The listener is null when queued through queueDownload(String...); each callback below
		// checks for that.
		OnTaskCompleteListener listener = listenerList.get(0);
		// Stays true when the result could not be read.
		boolean failed = true;
		try {
			try {

				if ("MAP".equals(type)) {
					App.cities = PridariaPullParser.parseMap(mContext, as_of_date, type);

					if (listener != null) {
						listener.onTaskComplete(5, null);
					}
				} else if ("UPDATE".equals(type)) {
					// Merges by city uid: updated cities replace those with the same uid, and all
					// others stay.
					SparseArray<City> mapUpdate = PridariaPullParser.parseMap(mContext, as_of_date, type);
					
					if (App.cities == null){
						App.cities = new SparseArray<City>();
					}
					
					City cityUpdate;
					
					for (int index=0; index<mapUpdate.size(); index++) {
						cityUpdate = mapUpdate.valueAt(index);
						App.cities.put(cityUpdate.getUid(), cityUpdate);
					}
					
					new PridariaXmlSerializer(mContext).execute();	
					
					if (listener != null) {
						listener.onTaskComplete(5, null);
					}
				} else if ("RFID".equals(type)) {
					RFIDResponse mRFIDResponse = PridariaPullParser.parseRFID(result);
					if (mRFIDResponse != null) {
						if (mRFIDResponse instanceof Bike) {
							String bikeNumber = ((Bike) mRFIDResponse).getNumber();
							String state = ((Bike) mRFIDResponse).getState();
						} else if (mRFIDResponse instanceof User) {
							String phoneNumber = ((User) mRFIDResponse).getMobile();
							String loginkey = ((User) mRFIDResponse).getLoginkey();
						}
					}
				} else if ("RENT".equals(type)) {
					Rental mRental = PridariaPullParser.parseRental(result);

                    // It is necessary to write the rental status to the OnTaskCompleteListener Callback
                    if (listener != null) {
                        listener.workTaskResult(6, mRental);
                    }
				} else if ("LIST".equals(type)) {
					Account mAccount = PridariaPullParser.parseList(result);
					
					// It is necessary to write the account data to the OnTaskCompleteListener Callback
					if (listener != null) {
						listener.workTaskResult(7, mAccount);
					}	
				}
				failed = false;
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		// The listener learns of a failure as a cancelled task, so a caller waiting for the result
		// stops waiting.
		if (failed && listener != null) {
			listener.onCancelled("LIST".equals(type) ? 7 : "RENT".equals(type) ? 6 : 5);
		}

		/* handle queue */
		if (queueList.size() > 0)
			queueList.remove(0);
		if (listenerList.size() > 0)
			listenerList.remove(0);
		// The next head runs on a new instance because this one has already executed.
		if (queueList.size() > 0) {
			mDownloadFilesTaskInstance = new DownloadFilesTask(mContext);
			mDownloadFilesTaskInstance.execute(queueList.get(0));
		}
	}

	@Override
	protected void onCancelled(String result) {
		// Drops the head of both lists to keep them aligned; no next download is started here.
		if (queueList.size() > 0)
			queueList.remove(0);
		if (listenerList.size() > 0)
			listenerList.remove(0);
	}

	/**
	 * Queue the download that needs to be processed next. Sending a listener object back, through Observable pattern,
     * that will process the code.
	 * 
	 * @param urlandtype
	 */
	public void queueDownload(OnTaskCompleteListener listener, String... urlandtype) {
		boolean repeat = false;
		for (int i = 0; i < queueList.size(); i++) {
			String[] queuedString = queueList.get(i);

			// Duplicates compare by content and order. The new listener replaces the old one, so
			// only the latest caller is notified. If the match is the running head, the new
			// listener gets its result.
			if (Arrays.equals(queuedString, urlandtype)) {
				repeat = true;
				listenerList.set(i, listener);
				break;
			}
		}
		if (!repeat) {
			queueList.add(urlandtype);
			listenerList.add(listener);
		}
		// Starts the head only when this instance is not running; otherwise onPostExecute
		// continues the queue.
		if (mDownloadFilesTaskInstance.getStatus() != AsyncTask.Status.RUNNING) {
			if (queueList.size() > 0) {
				mDownloadFilesTaskInstance.execute(queueList.get(0));
			}
		}
	}

	/**
	 * Queue the download that needs to be processed next.
	 * 
	 * @param urlandtype
	 */
	public void queueDownload(String... urlandtype) {
		queueDownload(null, urlandtype);
	}

	/**
	 * Download a file from an URL and save the file for local use.
	 * 
	 * @param urlString
	 * @param filename
	 * @return
	 */
	private boolean downloadAndSaveFile(String urlString, String filename) {
		URL url;
		boolean rval = false;
		byte data[] = new byte[1024];
		int count;
		InputStream input = null;
		OutputStream output = null;
		try {
			url = new URL(urlString);
			input = new BufferedInputStream(url.openStream());
			// If an IOException occurs mid-copy, the partly written file stays and the method
			// returns false.
			output = mContext.openFileOutput(filename, Context.MODE_PRIVATE);

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
			rval = true;

		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}
		return rval;
	}

	/**
	 * Extract the filename from an URL and prepare to download the file.
	 * 
	 * @param urlString
	 */
	private void downloadAndSaveFile(String urlString) {
		String filename;
		int indURLstart = urlString.lastIndexOf('/');
		int indURLend = urlString.length();
		int indParam = urlString.indexOf("?");
		if (indParam > -1 && indParam > indURLstart + 1)
			indURLend = indParam;
		filename = urlString.substring(indURLstart + 1, indURLend);
		downloadAndSaveFile(urlString, filename);
	}

	/**
	 * Download the information from the URLString to a local xml file ("pridaria.xml").
	 * The download will take place if the file is NOT found locally OR the previous
	 * stored file was greater than ONE DAY.
	 * 
	 * @param URLString
	 */
	private void downloadMap(String URLString) {
		String cacheFilename = "pridaria.xml";
		boolean fileInCache = false;

		// Get the shared preferences and see if file has been modified.
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				"pridaria", 
				Context.MODE_PRIVATE);
		
		// With no stored time, the default 0 makes any existing file count as stale.
		as_of_date = sharedPref.getLong(cacheFilename, 0);
		String[] fileslist = mContext.fileList();
		
		for (String filename : fileslist) {
			if (filename.equalsIgnoreCase(cacheFilename)) {
				fileInCache = true;
				break;
			}
		}
		
		// 86400000 ms is 24 hours. A failed download leaves the stored time unchanged, so it is
		// retried on the next call.
		if (!fileInCache || (System.currentTimeMillis() - as_of_date > 86400000)) {
			if (downloadAndSaveFile(URLString, cacheFilename)) {
				SharedPreferences.Editor editor = sharedPref.edit();
				as_of_date = System.currentTimeMillis();
				editor.putLong(cacheFilename, as_of_date);
				editor.commit();
			}
		}
	}

	/**
	 * Download a file from provided URL to a string and return the variable.
	 * 
	 * @param URLString
	 * @return
	 */
	private String downloadAndReturnString(String URLString) {
		String returnString = null;
		try {
			URL mURL = new URL(URLString);
			// Any IOException yields null, which the parsers then receive.
			returnString = IOUtils.toString(mURL, "UTF-8");
		} catch (IOException e) {
		}

		return returnString;
	}
}
