/*
 * Prints the started screen as an indented view tree, one line per visible view, followed by any
 * dialog still showing and the latest toast.
 */
package de.pridaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, with the backend stand-in, and prints what the screen holds.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Must come before launch, so the process state is reset and the phone set up before any
		// app component runs.
		Host.prepare();
		Activity activity = Host.launch();
		Host.settle();

		System.out.println("== started: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The shadow's list also holds dialogs that were dismissed, so only those still
			// showing are printed.
			if (dialog.isShowing()) {
				System.out.println("dialog: " + (dialog instanceof AlertDialog
						? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage()
						: dialog.getClass().getSimpleName()));
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(View view, String indent) {
		// A GONE view and its whole subtree are skipped, but INVISIBLE views are still printed.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Only ids above 0x7f000000, which are the app's own resources, are printed by name, so
		// framework ids such as android.R.id.content show only the class.
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof WebView) {
			// The WebView shadow records the last URL passed to it, including any location
			// parameters that were appended.
			line.append(" loaded ").append(shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.hasOnClickListeners()) {
			line.append(" (button)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
