/*
 * Gives the rest of the app the login key held in memory. The key is loaded from preferences on
 * construction and on refreshLoginData, and setLoginKey writes it through to them.
 */
package com.zallador.nextbikecardemulation.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the key in memory and persists it in the private "pridaria" preferences under NB_USER_KEY.
 */
public class LoginDataSource implements ILoginDataSource {

	private final Context context;
	private String loginKey = null;

	public LoginDataSource(Context context) {
		this.context = context;
		// Loading here means getLoginKey is usable right after construction; it returns null until
		// a key has been saved.
		refreshLoginData();
	}

	@Override
	public void refreshLoginData() {
		SharedPreferences prefs = context.getSharedPreferences("pridaria", Context.MODE_PRIVATE);
		loginKey = prefs.getString("NB_USER_KEY", null);
	}


	@Override
	public void setLoginKey(String loginKey) {
		this.loginKey = loginKey;
		SharedPreferences prefs = context.getSharedPreferences("pridaria", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("NB_USER_KEY", loginKey);
		// commit writes synchronously on the calling thread, so the key is on disk before the
		// method returns; its success flag is ignored.
		edit.commit();
	}

	@Override
	public String getLoginKey() {
		return loginKey;
	}

	@Override
	public boolean loginkeyIsPresent() {
		// An empty string counts as absent, just as null does.
		return loginKey != null && !loginKey.isEmpty();
	}
}
