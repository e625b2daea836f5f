// Small replacement of the Support Library AlertDialog for this app: the platform AlertDialog, with a Builder whose create() gives this class.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Extends the platform AlertDialog, whereas the Support Library's AlertDialog extends
 * AppCompatDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

	public AlertDialog(Context context) {
		super(context);
	}

	protected AlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private boolean cancelable = true;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			title = context.getText(titleId);
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveText = context.getText(textId);
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeText = context.getText(textId);
			negativeListener = listener;
			return this;
		}

		/**
		 * Applies only the title, message, positive and negative buttons and cancelable; the
		 * Support Library Builder also carries items, custom views, a neutral button and more.
		 */
		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			if (title != null) {
				dialog.setTitle(title);
			}
			dialog.setMessage(message);
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
