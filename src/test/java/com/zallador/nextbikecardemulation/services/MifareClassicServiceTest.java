/*
 * Starts MifareClassicService with an intent carrying sector 3 and passes once that service's log
 * tag holds a message equal to the intent's toString.
 */
package com.zallador.nextbikecardemulation.services;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.pridaria.Host;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MifareClassicServiceTest {

	@Test
	public void intentSentToItIsLogged() throws Exception {
		final Intent intent = new Intent("de.pridaria.MIFARE_READ").putExtra("sector", 3);
		Robolectric.buildService(MifareClassicService.class, intent).create().startCommand(0, 1);

		// waitFor gives up after ten seconds and returns false, which fails the assertion.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MifareClassicService")) {
					if (item.msg.equals(intent.toString())) {
						return true;
					}
				}
				return false;
			}
		}));
	}
}
