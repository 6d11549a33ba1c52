/*
 * Drives the card-emulation service through its bound Messenger, the way the platform's NFC stack
 * does. Each test posts command APDUs with a reply Messenger and collects the response APDUs that
 * come back. It then checks the answers, the status notification, the backend's rental record and
 * the screen wake lock. send() clears the shared answers list before each command, so each call
 * sees only its own reply. linkLost() posts a deactivation and drains the main looper, so the
 * service has handled it before the next exchange starts.
 */
package com.zallador.nextbikecardemulation.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import de.pridaria.Host;
import de.pridaria.util.JavaScriptInterface;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.BackendStandIn;

/**
 * The bike's NFC reader, talking to the service as Android's NFC service does.
 */
@RunWith(RobolectricTestRunner.class)
public class NFCApduServiceTest {

	/** SELECT of the AID F222222221, with board computer 258 in the last four bytes. */
	private static final byte[] SELECT_258 = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF2, 0x22, 0x22, 0x22, 0x21, 0x00, 0x00, 0x01, 0x02};
	/**
	 * In the tests the card answers this one-byte command with 'C' followed by the code's digits.
	 */
	private static final byte[] ASK_CODE = {'?'};
	/**
	 * Each OK moves the card on to its next instruction: 'R', 'L' then 'C' on a first lending, and
	 * only 'L' and 'C' when the same code is handed out again.
	 */
	private static final byte[] OK = {'O'};

	private BackendStandIn backend;
	private Application app;
	private NFCApduService service;
	private Messenger card;
	/**
	 * Filled by the reader's send() and read by this test's send(), which empties it before each
	 * command.
	 */
	private final List<byte[]> answers = new ArrayList<>();
	/** Android's NFC service runs in another process, so it takes each message as it comes. */
	private final Messenger reader = new Messenger(new IMessenger.Stub() {
		@Override
		public void send(Message msg) {
			// Only response APDUs are kept; any other message type the service sends back is
			// ignored.
			if (msg.what == HostApduService.MSG_RESPONSE_APDU) {
				answers.add(msg.getData().getByteArray("data"));
			}
		}
	});

	@Before
	public void setUp() throws Exception {
		backend = Host.prepare();
		app = RuntimeEnvironment.getApplication();
		// The service is created before onBind is called. Binding with the card-emulation action
		// yields the Messenger through which commands reach it.
		service = Robolectric.buildService(NFCApduService.class).create().get();
		card = new Messenger(service.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
	}

	private static void logIn(String loginKey) {
		// Goes through the bridge's setLoginKey rather than writing preferences directly, so the
		// test does not depend on where the key is stored.
		new JavaScriptInterface(RuntimeEnvironment.getApplication(), null).setLoginKey(loginKey);
	}

	/** Sends a command APDU; the card's answer, or null when it gives none within the wait. */
	private byte[] send(byte[] apdu, boolean answerExpected) throws Exception {
		// Emptied first, so a reply left from an earlier command is not taken for this command's
		// answer.
		answers.clear();
		Message command = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
		Bundle data = new Bundle();
		data.putByteArray("data", apdu);
		command.setData(data);
		// HostApduService sends its responses to the command's replyTo, so without this line no
		// answer would reach the answers list.
		command.replyTo = reader;
		card.send(command);
		// When an answer is expected the test waits for it, since the service may answer only
		// after asking the backend. Otherwise it just drains the main looper, so a null result
		// means nothing was posted while pending tasks ran.
		if (answerExpected) {
			Host.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !answers.isEmpty();
				}
			});
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the first reply counts, and null tells the caller the card stayed silent.
		return answers.isEmpty() ? null : answers.get(0);
	}

	private byte[] send(byte[] apdu) throws Exception {
		return send(apdu, true);
	}

	private void linkLost() throws Exception {
		// DEACTIVATION_LINK_LOSS goes in arg1, as the platform reports a reader moving away. The
		// looper is drained so the service's handling is finished before the test checks its
		// state.
		Message deactivated = Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0);
		card.send(deactivated);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PowerManager.WakeLock screenOnWakeLock() throws Exception {
		// The field is private, so it is read by reflection. Renaming it breaks this helper at run
		// time, not at compile time.
		Field screenOn = NFCApduService.class.getDeclaredField("screenOnWakeLock");
		screenOn.setAccessible(true);
		return (PowerManager.WakeLock) screenOn.get(service);
	}

	private String notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text of the notification posted under the service's fixed id. The tests
		// compare it after a step to follow the lending's status.
		return shadowOf(shadowOf(manager).getNotification(13371337)).getContentText().toString();
	}

	/**
	 * A full lending runs as SELECT, code request, then R, L and C, one OK at a time, and leaves
	 * an open rental at the backend. After the link is lost, a second exchange with the same board
	 * computer gets the same code without the 'R' step. The screen wake lock is held during that
	 * exchange and released once its link is lost too.
	 */
	@Test
	public void readerLendsTheBikeThenUnlocksItFromTheCache() throws Exception {
		logIn("key-anna");

		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, send(SELECT_258));
		assertEquals("Lending in progress…", notification());
		assertArrayEquals(new byte[] {'C', '4', '7', '1', '1'}, send(ASK_CODE));
		assertArrayEquals(new byte[] {'R'}, send(OK));
		assertArrayEquals(new byte[] {'L'}, send(OK));
		assertArrayEquals(new byte[] {'C'}, send(OK));
		assertEquals("Lending successful, code 4711", notification());
		// The SELECT names board computer 258, while the rental is looked up by bike 10001, the
		// number the backend's data links to it.
		assertEquals("10001", backend.openRentalOf("10001").get("bike"));
		linkLost();

		send(SELECT_258);
		assertTrue("the screen stays on in the next exchange too", screenOnWakeLock().isHeld());
		assertArrayEquals(new byte[] {'C', '4', '7', '1', '1'}, send(ASK_CODE));
		assertArrayEquals(new byte[] {'L'}, send(OK));
		assertArrayEquals(new byte[] {'C'}, send(OK));
		linkLost();
		assertFalse(screenOnWakeLock().isHeld());
	}

	/**
	 * Until this AID is selected, the card answers neither a SELECT of another AID nor any other
	 * command. A SELECT of this AID afterwards is still answered.
	 */
	@Test
	public void onlyTheSelectOfThisAidIsAnsweredFirst() throws Exception {
		logIn("key-anna");
		byte[] otherAid = SELECT_258.clone();
		// Changes the last AID byte, so only the AID differs from SELECT_258.
		otherAid[9] = 0x22;

		// Passes false because silence is the expected outcome, so the helper must not wait for a
		// reply.
		assertNull(send(otherAid, false));
		assertNull(send(ASK_CODE, false));
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, send(SELECT_258));
	}

	/**
	 * With no stored login key the SELECT itself is already answered with 'E', and the
	 * notification asks the user to log in. Later commands keep getting 'E'.
	 */
	@Test
	public void withoutLoginKeyEveryCommandIsAnError() throws Exception {
		assertArrayEquals(new byte[] {'E'}, send(SELECT_258));
		assertEquals("Please log in to lend a bike", notification());
		assertArrayEquals(new byte[] {'E'}, send(ASK_CODE));
	}

	/**
	 * A reply other than OK after the code has been handed out is taken as a refusal. The card
	 * answers 'E', the kept code is removed and the backend rental is cancelled; the cancellation
	 * is waited for because it happens after the answer.
	 */
	@Test
	public void codeTheReaderRefusesIsDroppedAndTheLendingCancelled() throws Exception {
		logIn("key-anna");
		send(SELECT_258);
		send(ASK_CODE);

		assertArrayEquals(new byte[] {'E'}, send(new byte[] {'X'}));
		assertEquals("Lending failed", notification());
		// The code is kept in default preferences under the board computer's number, and a refused
		// code must be gone from there.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("258"));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return backend.openRentalOf("10001") == null;
			}
		}));
		linkLost();

		// the next lending sends its own instructions only
		send(SELECT_258);
		assertArrayEquals(new byte[] {'C', '4', '7', '1', '1'}, send(ASK_CODE));
		assertArrayEquals(new byte[] {'R'}, send(OK));
		assertArrayEquals(new byte[] {'L'}, send(OK));
		assertArrayEquals(new byte[] {'C'}, send(OK));
	}

	/**
	 * Two backend refusals both end in 'E' at the code request: an unknown login key, and a bike
	 * already rented under another key.
	 */
	@Test
	public void backendRefusalIsAnError() throws Exception {
		logIn("key-nobody");
		send(SELECT_258);
		assertArrayEquals("unknown user", new byte[] {'E'}, send(ASK_CODE));
		assertEquals("This bike is not available", notification());
		linkLost();

		// Rents board computer 258 for a second login key straight through the backend's HTTP API,
		// so the first key's lending finds the bike taken.
		IOUtils.toString(new URL("https://api.pridaria.net/api2/rent.xml?apikey=k&loginkey=key-ben&boardcomputer=258"), "UTF-8");
		logIn("key-anna");
		send(SELECT_258);
		assertArrayEquals("a bike someone else has", new byte[] {'E'}, send(ASK_CODE));
	}

	/**
	 * The code request is sent without waiting, so the link is lost while the backend request is
	 * still open.
	 */
	@Test
	public void linkLostWhileTheBackendIsAskedFailsAndReleasesTheWakeLocks() throws Exception {
		logIn("key-anna");
		send(SELECT_258);
		send(ASK_CODE, false);
		linkLost();

		assertEquals("Lending failed", notification());
		assertFalse(screenOnWakeLock().isHeld());
		// The power manager's newest wake lock is a separate one from screenOnWakeLock. It stays
		// held after the failure and is released once six seconds of delayed looper tasks have
		// run.
		PowerManager.WakeLock keepScreenOn = ShadowPowerManager.getLatestWakeLock();
		assertTrue(keepScreenOn.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(keepScreenOn.isHeld());
		// the backend's answer comes too late for the reader, and the next exchange starts afresh
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(app).contains("258");
			}
		}));
		Host.settle();
		// The SELECT is answered normally, so the failed lending left nothing that blocks a new
		// one.
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, send(SELECT_258));
	}
}
