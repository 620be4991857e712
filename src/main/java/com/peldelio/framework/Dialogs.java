/*
 * Static helpers that build and show cancelable AlertDialogs with an optional custom view and up
 * to two buttons. The full show overload does all the work; the shorter overload and the info,
 * error and exception variants only supply titles from string resources and a single OK button,
 * then delegate to it.
 */
package com.peldelio.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class Dialogs {

	public static void show(Context context, String title, String message, View view, String positiveButtonText, final View.OnClickListener positiveButtonListener,
			String negativeButtonText, final View.OnClickListener negativeButtonListener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setMessage(message);
		if (view != null) {
			b.setView(view);
		}
		if (positiveButtonText != null) {
			// A button is added only when its text is non-null; its listener is optional and is
			// called with a null View, because the dialog click has no View to pass on.
			b.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (positiveButtonListener != null) {
						positiveButtonListener.onClick(null);
					}
				}
			});
		}
		if (negativeButtonText != null) {
			b.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (negativeButtonListener != null) {
						negativeButtonListener.onClick(null);
					}
				}
			});
		}
		// A cancel, such as the back key, closes the dialog without calling either listener.
		b.setCancelable(true);
		b.show();
	}

	public static void show(Context context, String title, String message, String positiveButtonText, final View.OnClickListener positiveButtonListener,
			String negativeButtonText, final View.OnClickListener negativeButtonListener) {
		show(context, title, message, null, positiveButtonText, positiveButtonListener, negativeButtonText, negativeButtonListener);
	}

	public static void showInfo(Context context, String message, View.OnClickListener listener, Object... args) {
		// message is a format pattern applied to args, so a literal percent sign must be written
		// as %%, and a specifier without a matching argument makes String.format throw before any
		// dialog is shown.
		show(context, context.getString(R.string.InfoDialog_Title), String.format(message, args), null, context.getString(R.string.Dialog_Button_OK), listener, null,
				null);
	}

	public static void showError(Context context, String message, View.OnClickListener listener, Object... args) {
		show(context, context.getString(R.string.ErrorDialog_Title), String.format(message, args), null, context.getString(R.string.Dialog_Button_OK), listener, null,
				null);
	}

	public static void showException(Context context, Throwable t, View.OnClickListener listener) {
		String errorType;
		String errorMessage;
		// If reading the class name or the message throws, for example from an overridden
		// getMessage, the generic error title and toString are used instead.
		try {
			errorType = t.getClass().getSimpleName();
			errorMessage = t.getMessage();
		} catch (Exception e) {
			errorType = context.getString(R.string.ErrorDialog_Title);
			errorMessage = t.toString();
		}
		// The title is the exception's simple class name, and the message may be null when the
		// throwable carries none.
		show(context, errorType, errorMessage, null, context.getString(R.string.Dialog_Button_OK), listener, null, null);
	}

}
