/*
 * Builds an alert dialog that shows the app name with its version, plus a developer text whose
 * links can be tapped. Both constructors inflate the same layout, fill it through initialize and
 * then set it as the dialog's content.
 */
package it.callalio.mycup.client.re.ausl.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

public class InfoDialog extends AlertDialog {


    public InfoDialog(Context context) {
        super(context);
        // The decor view is used only to supply layout parameters. attachToRoot is false, so
        // setView adds the view instead.
        View v = getLayoutInflater().inflate(R.layout.dialog_info, (ViewGroup) getWindow().getDecorView().getRootView(), false);
        initialize(context, v);
        setView(v);
    }

    public InfoDialog(Context context, final int theme) {
        super(context, theme);
        View v = getLayoutInflater().inflate(R.layout.dialog_info, (ViewGroup) getWindow().getDecorView().getRootView(), false);
        initialize(context, v);
        setView(v);
    }

    public void initialize(Context context, View view) {
        TextView textViewInfoVersion = (TextView) view.findViewById(R.id.textViewInfoVersion);
        // The version text is the label_info_version format string filled with the app name and
        // the version name from CommonUtil.
        textViewInfoVersion.setText(context.getString(R.string.label_info_version, context.getText(R.string.app_name), CommonUtil.getAppVersionName(context)));
        TextView textViewDeveloper = (TextView) view.findViewById(R.id.textViewInfoDeveloper);
        textViewDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
