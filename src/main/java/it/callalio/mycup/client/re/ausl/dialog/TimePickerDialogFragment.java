/*
 * Shows a 24-hour time picker opened on the current time in the Italian time zone and passes the
 * chosen hour and minute to the hosting activity. Before the dialog is returned, the activity can
 * adjust it through OnTimePickerReadyListener. It gets the result only if it implements
 * TimePickerDialog.OnTimeSetListener, and otherwise the choice is dropped.
 */
package it.callalio.mycup.client.re.ausl.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private TimePickerDialog timePickerDialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        c.setTimeZone(CommonUtil.ITALY_TIMEZONE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // The last argument selects 24-hour display, matching the 0 to 23 hour read from
        // HOUR_OF_DAY.
        timePickerDialog = new TimePickerDialog(getActivity(), this, hour, minute, true);

        if(getActivity() instanceof OnTimePickerReadyListener) {
            ((OnTimePickerReadyListener)getActivity()).onTimePickerInitialized(timePickerDialog);
        }
        return timePickerDialog;

    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if(getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
            ((TimePickerDialog.OnTimeSetListener)getActivity()).onTimeSet(view, hour, minute);
        }
    }

    public interface OnTimePickerReadyListener {
        public void onTimePickerInitialized(TimePickerDialog timePickerDialog);
    }
}
