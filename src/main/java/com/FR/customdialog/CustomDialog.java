/*
 * Builds a message dialog from the dialog_normal_layout layout, with one positive and one negative
 * button. Builder setters only store values and return the builder for chaining. create makes the
 * dialog, fills the message view and passes each button to button, which hides the button when its
 * text is null and otherwise wires its click to the stored listener.
 */
package com.FR.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.FR.R;

/**
 * A message dialog with up to two buttons (layout dialog_normal_layout).
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int style) {
		super(context, style);
	}

	public static class Builder {

		private Context context;
		private int style;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context, int style) {
			this.context = context;
			this.style = style;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * The lookups below depend on the layout set here, so setContentView has to come first.
		 */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, style);
			dialog.setContentView(R.layout.dialog_normal_layout);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			button(dialog, R.id.positiveButton, positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			button(dialog, R.id.negativeButton, negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/** A button with no text is not shown. */
		private void button(final CustomDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			// Only null hides the button; an empty string still shows it, blank.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// The click only forwards the dialog and which (BUTTON_POSITIVE or BUTTON_NEGATIVE) to
			// the listener. Nothing here dismisses the dialog, so the listener has to close it if
			// it should close.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
