/*
 * Registers the device with Google Cloud Messaging off the main thread and stores the registration
 * id with the app version code and an expiry time in the pridaria preferences. On the UI thread, a
 * non-empty id is published to App.mRegID. If a user key is known, a request reporting the id to
 * the bike-share API is queued through DownloadFilesTask. An IOException leaves the id null, so
 * nothing past the log line happens.
 */
package de.pridaria.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.pridaria.App;

import java.io.IOException;

public class RegisterGCMTask extends AsyncTask<Void, Void, String>
{
	private Context mContext;
	
	public RegisterGCMTask(Context iContext)
	{
		mContext = iContext;
	}

	@Override
	protected String doInBackground(Void... params) 
	{
		String regID = null;
		GoogleCloudMessaging gcm;
		try 
		{
			gcm = GoogleCloudMessaging.getInstance(mContext);
            // register blocks on the network, which is why it runs in doInBackground.
            regID = gcm.register("YOUR_GCM_SENDER_ID");
            if (!TextUtils.isEmpty(regID))
            {
            	storeRegistrationId(regID);
            }
		} 
		catch (IOException ex) 
		{
			Log.e("BikeApp.GoogleCloudMessaging", "Error :" + ex.getMessage());
		}
		// Null after an IOException. onPostExecute treats null and empty alike and does nothing.
		return regID;
	}
	
	private void storeRegistrationId(String regId) 
	{
	    final SharedPreferences prefs = mContext.getSharedPreferences("pridaria", Context.MODE_PRIVATE);
	    // registration is considered valid on the server for one week
	    long expirationTime = System.currentTimeMillis() + 604800000L;
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString("registration_id", regId);
	    editor.putInt("appVersion", App.mVersionCode);
	    editor.putLong("onServerExpirationTimeMs", expirationTime);
        editor.commit();
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		if (!TextUtils.isEmpty(result))
		{
			App.mRegID = result;
			
			// Without a user key, the id is only kept in App.mRegID and the preferences.
			if (!TextUtils.isEmpty(App.mUserKey))
			{
				DownloadFilesTask downloadFilesTask = DownloadFilesTask.getInstance(mContext);
				String registerURL = String.format("https://bikeshare.example/api/addAppMessageId.xml?apikey=YOUR_API_KEY&loginkey=%s&type=android&message_id=%s", App.mUserKey, App.mRegID);
				// The request is only queued here. DownloadFilesTask performs it later under the
				// REGISTER tag.
				downloadFilesTask.queueDownload(registerURL, "REGISTER");
			}
		}
	}
}
