package de.pridaria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import de.pridaria.Host;
import de.pridaria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeWebViewActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@Test
	public void launcherShowsHomePageAndTabBar() throws Exception {
		Activity home = Host.launch();

		assertTrue(home instanceof HomeWebViewActivity);
		WebView webView = (WebView) home.findViewById(R.id.webview);
		assertEquals("https://webview.bikeshare.example/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(home.findViewById(R.id.tab_bar).isShown());
		assertTrue(home.findViewById(R.id.home_menu).hasOnClickListeners());
		assertTrue(home.findViewById(R.id.map_menu).hasOnClickListeners());
		assertTrue(home.findViewById(R.id.bar_code_menu).hasOnClickListeners());
	}
}
