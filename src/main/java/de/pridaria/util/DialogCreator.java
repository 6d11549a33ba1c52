package de.pridaria.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.pridaria.R;
import de.pridaria.task.listener.OnTaskCompleteListener;

public class DialogCreator {

	/**
	 * Creates a generic dialog box
	 * 
	 * @param ctx
	 *            Context within which to create the dialog
	 * @param dialogType
	 *            Integer which identifies the dialog to create
	 * @param onCancelListener
	 *            A listener for when the user cancels the dialog
	 * @return A fully initialized {@link Dialog}
	 */
	public static Dialog createDialog(final Context ctx, final int dialogType, final DialogInterface.OnCancelListener onCancelListener) {
		Dialog dialog = null;
		switch (dialogType) {
		case 1:
			dialog = new ProgressDialog(ctx);
			((ProgressDialog) dialog).setMessage(ctx.getString(R.string.msg_wait));
			break;
		case 3:
			dialog = new ProgressDialog(ctx);
			((ProgressDialog) dialog).setMessage(ctx.getString(R.string.lbl_waiting_for_gps));
			break;
		case 6:
			// Show QR code dialog error
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.messageErrorName);
            builder.setMessage(R.string.incorrect_code);
			builder
					.setNeutralButton(android.R.string.ok, null);
			dialog = builder.create();
			break;
		default:
			break;
		}

		if (dialog != null) {
			dialog.setOnCancelListener(onCancelListener);
			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	/**
	 * Creates a generic dialog box for a particular task
	 * 
	 * @param ctx
	 *            Context within which to create the dialog
	 * @param dialogType
	 *            Integer which identifies the dialog to create
	 * @param taskType
	 *            Integer which identifies the task
	 * @param onTaskCompleteListener
	 *            A listener for when the task completes
	 * @param data
	 *            Data to be saved for the task
	 * @return A fully initialized {@link Dialog}
	 */
	public static Dialog createDialog(final Context ctx, final int dialogType, final int taskType, final OnTaskCompleteListener onTaskCompleteListener,
			final Object data) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		final NetWorkErrorDialogOnClickListener netWorkErrorDialogOnClickListener = new NetWorkErrorDialogOnClickListener(onTaskCompleteListener, taskType, data);
		final DialogOnCancelListener dialogOnCancelListener = new DialogOnCancelListener(onTaskCompleteListener, taskType);
		switch (dialogType) {

		case 2:
			builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.messageErrorName);
            builder.setMessage(R.string.couldNotConnectToServer);
			builder.setPositiveButton(android.R.string.ok, netWorkErrorDialogOnClickListener);
			builder.setNegativeButton(android.R.string.no, netWorkErrorDialogOnClickListener);

			dialog = builder.create();
			break;
		case 4:
			builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.messageErrorName);
			builder.setMessage(R.string.lbl_failed_to_get_location);
			builder.setPositiveButton(android.R.string.ok, netWorkErrorDialogOnClickListener);
			builder.setNegativeButton(android.R.string.no, netWorkErrorDialogOnClickListener);
			dialog = builder.create();
			break;
		case 5:

			builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.messageErrorName);
			builder.setMessage(R.string.lbl_would_you_like_to_enable_gps);
			builder.setPositiveButton(android.R.string.ok, netWorkErrorDialogOnClickListener);
			builder.setNegativeButton(android.R.string.no, netWorkErrorDialogOnClickListener);
			dialog = builder.create();
			break;
		default:
			break;
		}

		if (dialog != null) {
			dialog.setOnCancelListener(dialogOnCancelListener);
			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	/**
	 * A listener for when the user clicks on a dialog button
	 * 
	 */
	static class NetWorkErrorDialogOnClickListener implements DialogInterface.OnClickListener {
		private OnTaskCompleteListener onTaskCompleteListener;
		private int taskType;
		private Object data;

		NetWorkErrorDialogOnClickListener(final OnTaskCompleteListener onTaskCompleteListener, final int taskType, final Object data) {
			this.onTaskCompleteListener = onTaskCompleteListener;
			this.taskType = taskType;
			this.data = data;
		}

		public void onClick(final DialogInterface dialog, final int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				onTaskCompleteListener.repeatTask(taskType, data);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onTaskCompleteListener.onCancelled(taskType);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A listener for when the user cancels a dialog
	 * 
	 */
	static class DialogOnCancelListener implements DialogInterface.OnCancelListener {
		private OnTaskCompleteListener onTaskCompleteListener;
		private int taskType;

		DialogOnCancelListener(final OnTaskCompleteListener onTaskCompleteListener, final int taskType) {
			this.onTaskCompleteListener = onTaskCompleteListener;
			this.taskType = taskType;
		}

		public void onCancel(final DialogInterface dialog) {
			onTaskCompleteListener.onCancelled(taskType);
		}
	}

}
