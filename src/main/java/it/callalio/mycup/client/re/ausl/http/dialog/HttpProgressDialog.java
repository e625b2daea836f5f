/*
 * Shows a progress dialog tied to one HTTP call id, and cancelling the dialog hands that id to
 * HttpUtil.cancelHttpRequest. Both constructors inflate the same progress layout and keep its
 * ProgressBar, which the setters then drive directly.
 */
package it.callalio.mycup.client.re.ausl.http.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;

public class HttpProgressDialog extends AlertDialog implements DialogInterface.OnCancelListener {

    /**
     * Set once at construction and passed back to HttpUtil on cancel.
     */
    private int callId;
    private ProgressBar progressBar;

    public HttpProgressDialog(Context context, int callId) {

        super(context);
        this.callId = callId;
        setOnCancelListener(this);
        // Only this constructor stops touches outside the dialog from cancelling it; the themed
        // constructor keeps the dialog's default behaviour.
        setCanceledOnTouchOutside(false);

        // Inflated with attachToRoot false, so the decor view only supplies layout params; setView
        // installs the view and must run before the dialog is shown.
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress,
            (ViewGroup) getWindow().getDecorView().getRootView(), false);
        setView(dialogView);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBarDialog);
    }

    public HttpProgressDialog(Context context, int theme, int callId) {

        super(context, theme);
        this.callId = callId;
        setOnCancelListener(this);

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress,
            (ViewGroup) getWindow().getDecorView().getRootView(), false);
        setView(dialogView);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBarDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        HttpUtil.cancelHttpRequest(callId);
    }

    /**
     * Delegates straight to the bar; the layout decides the starting mode.
     */
    public void setIndeterminate(boolean indeterminate) {

        progressBar.setIndeterminate(indeterminate);
    }

    public boolean isIndeterminate() {

        return progressBar.isIndeterminate();
    }

    /**
     * ProgressBar ignores this while it is indeterminate, so switch that off first.
     */
    public void setProgress(int value) {

        progressBar.setProgress(value);
    }
}
