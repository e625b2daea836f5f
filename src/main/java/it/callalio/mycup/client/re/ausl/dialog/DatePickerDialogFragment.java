/*
 * Shows a date picker opened on today's date in the Italian time zone and passes the chosen date
 * to the hosting activity. Before the dialog is returned, the activity can adjust it through
 * OnDatePickerReadyListener. It receives the chosen date only if it implements
 * DatePickerDialog.OnDateSetListener. Both checks happen on each call, so an activity that
 * implements neither still gets a working dialog, and the choice is dropped.
 */
package it.callalio.mycup.client.re.ausl.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog datePickerDialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        c.setTimeZone(CommonUtil.ITALY_TIMEZONE);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is what DatePickerDialog expects, so no adjustment
        // is needed.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);

        if(getActivity() instanceof OnDatePickerReadyListener) {
            ((OnDatePickerReadyListener)getActivity()).onDatePickerInitialized(datePickerDialog);
        }
        return datePickerDialog;

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        if(getActivity() instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener)getActivity()).onDateSet(view, year, month, day);
        }
    }

    public interface OnDatePickerReadyListener {
        public void onDatePickerInitialized(DatePickerDialog datePickerDialog);
    }
}
