/*
 * Builds a dialog that renders a given HTML payment form in a JavaScript-enabled WebView, with a
 * title and a single cancel button. getDialog joins the builder from getAlertDialogBuilder with
 * the view from createView and returns the dialog unshown, so the caller must call show.
 */
package de.pridaria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import de.pridaria.R;

public class PaymentFormDialogManager {

	public static AlertDialog getDialog(Context context,
			String paymentForm, OnDialogClickListener clickListener) {

		AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context, clickListener);

		alertDialogBuilder.setView(createView(context, paymentForm));

		return alertDialogBuilder.create();
	}

	private static AlertDialog.Builder getAlertDialogBuilder(Context context, final OnDialogClickListener clickListener) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(context.getResources().getString(R.string.dialog_payment_form_title));

		// Cancel tells the listener first and then closes the dialog; with a null listener it only
		// closes.
		alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.dialog_payment_form_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (clickListener != null) {
					clickListener.onPaymentCancel();
				}
				if (null != dialog) {
					dialog.dismiss();
				}
			}
		});
		return alertDialogBuilder;
	}

	private static View createView(Context context, String paymentForm) {

		// A new WebView for each dialog, built with the dialog's context.
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);

		// Loaded as it is, not as a data URL, so a '#' or '%' in the form stays part of it.
		webView.loadDataWithBaseURL(null, paymentForm, "text/html", "UTF-8", null);

		return webView;
	}

	/**
	 * Implemented by callers that react when the user backs out of the payment.
	 */
	public static interface OnDialogClickListener {
		public void onPaymentCancel();
	}

}
