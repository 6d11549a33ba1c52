/*
 * Checks the push registration that App.onCreate performs. It either reuses the id stored in the
 * app's preferences or registers anew, storing the id, the app version and a server expiry, and
 * sending the id to the backend for the stored user key. The tests change the stored values and
 * call onCreate again. Where onCreate has to register, they wait on the static App.mRegID.
 */
package de.pridaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private App app;
	private SharedPreferences prefs;
	private BackendStandIn backend;

	@Before
	public void setUp() throws Exception {
		backend = Host.prepare();
		app = (App) RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("pridaria", Context.MODE_PRIVATE);
		// the registration the App ran when Robolectric created it ends first
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.mRegID != null;
			}
		}));
	}

	/**
	 * Writes the three values onCreate checks before reusing a stored id. commit() writes them
	 * synchronously, so they are in place before onCreate reads them.
	 */
	private void storeRegistration(int appVersion, long expiry) {
		prefs.edit().putString("registration_id", "stored-id").putInt("appVersion", appVersion)
				.putLong("onServerExpirationTimeMs", expiry).commit();
	}

	@Test
	public void startRegistersForPushAndSendsTheIdForTheLoggedInUser() throws Exception {
		// Clearing first removes the registration left by setUp's run, so onCreate must register
		// anew and send the id for this user key.
		prefs.edit().clear().putString("NB_USER_KEY", "key-ben").commit();

		app.onCreate();

		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.mRegID != null && App.mRegID.equals(backend.pushIdOf("key-ben"));
			}
		}));
		assertEquals(App.mRegID, prefs.getString("registration_id", null));
		assertEquals(App.mVersionCode, prefs.getInt("appVersion", -1));
		// The stored expiry must lie more than six days ahead, that is 6 × 86,400,000 ms past now.
		assertTrue(prefs.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis() + 6 * 86400000L);
	}

	/**
	 * Three cases in turn. A valid id for this version is reused at once, without waiting. An id
	 * that expired one millisecond ago is replaced, and so is one stored under another version,
	 * each time by a new id that is stored again.
	 */
	@Test
	public void storedRegistrationIsReusedWhileValidForThisVersion() throws Exception {
		storeRegistration(App.mVersionCode, System.currentTimeMillis() + 86400000L);
		app.onCreate();
		assertEquals("stored-id", App.mRegID);

		storeRegistration(App.mVersionCode, System.currentTimeMillis() - 1);
		app.onCreate();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.mRegID != null;
			}
		}));
		assertNotEquals("expired", "stored-id", App.mRegID);

		storeRegistration(App.mVersionCode + 1, System.currentTimeMillis() + 86400000L);
		app.onCreate();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.mRegID != null;
			}
		}));
		assertNotEquals("other version", "stored-id", App.mRegID);
		assertNotNull(prefs.getString("registration_id", null));
	}
}
