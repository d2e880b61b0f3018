/*
 * Builds the SDK's dialog from the layout named hivedialog and finds every view by name through
 * Resource at run time. Builder only records texts and listeners; create() makes the dialog and
 * fills each view. Any text view or button left without text is hidden. Each button is wrapped so
 * the dialog dismisses before the caller's listener runs, and the cancel listener covers leaving
 * the dialog in other ways, such as the back key.
 */
package com.galvivo.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galvivo.base.Resource;

/**
 * The SDK's message dialog on layout hivedialog: a title, a message in simple markup, an e-mail
 * and an MDN line, and one or two buttons that dismiss it before calling their listener.
 */
public class HiveDialog extends Dialog {

	private HiveDialog(Context context) {
		super(context);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Resource.getLayoutId(context, "hivedialog"));
	}

	/**
	 * Nothing is built until create(), so the setters may be called in any order and repeated; the
	 * last value wins.
	 */
	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String email;
		private String mdn;
		private String button1Text;
		private String button2Text;
		private String button3Text;
		private View.OnClickListener button1Listener;
		private View.OnClickListener button2Listener;
		private View.OnClickListener button3Listener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setEmail(String email) {
			this.email = email;
			return this;
		}

		public Builder setMdn(String mdn) {
			this.mdn = mdn;
			return this;
		}

		public Builder setButton1(String text, View.OnClickListener listener) {
			button1Text = text;
			button1Listener = listener;
			return this;
		}

		public Builder setButton2(String text, View.OnClickListener listener) {
			button2Text = text;
			button2Listener = listener;
			return this;
		}

		/** A third button, between the other two. */
		public Builder setButton3(String text, View.OnClickListener listener) {
			button3Text = text;
			button3Listener = listener;
			return this;
		}

		public Builder setCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public HiveDialog create() {
			HiveDialog dialog = new HiveDialog(context);
			dialog.setText("hivedialog_title", title);
			TextView messageView = (TextView) dialog.findViewById(Resource.getViewId(context, "hivedialog_message"));
			// Unlike the other texts, the message view is never hidden, and a null message shows
			// as blank; Html.fromHtml renders simple tags such as <b> and <br>.
			messageView.setText(message == null ? "" : Html.fromHtml(message));
			dialog.setText("hivedialog_icon_email_input", email);
			dialog.setText("hivedialog_icon_mdn_input", mdn);
			// Button1 goes on the left, button2 on the right and button3 in the centre; a button
			// without text is hidden.
			dialog.setButton("hivedialog_3button_1_left", button1Text, button1Listener);
			dialog.setButton("hivedialog_3button_3_right", button2Text, button2Listener);
			dialog.setButton("hivedialog_3button_2_center", button3Text, button3Listener);
			// A null listener is accepted and leaves cancelling without a callback.
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}

	/** Shows the text, or hides the view when there is none. */
	private TextView setText(String viewName, String text) {
		// The named view must exist in hivedialog and be a TextView, or the cast or setText fails.
		TextView view = (TextView) findViewById(Resource.getViewId(getContext(), viewName));
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return view;
	}

	private void setButton(String viewName, String text, final View.OnClickListener listener) {
		// Buttons go through setText, which works because Button extends TextView.
		Button button = (Button) setText(viewName, text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first, even when no listener is given, so every button closes the
				// dialog.
				dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}
}
