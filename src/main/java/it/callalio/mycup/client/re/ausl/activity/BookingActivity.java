/*
 * Lists the application's citizens in a spinner, with the default citizen first, and starts a new
 * appointment for the one chosen. The pressed button sets SSN or LP access, and the appointment is
 * stored in the application before the matching booking screen opens.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Citizen;

import java.util.ArrayList;

public class BookingActivity extends BaseOperationActivity implements View.OnClickListener {

    private Spinner spinnerBookingCitizen;
    /**
     * Kept in the same order as the spinner's nicknames, so a spinner position indexes this list
     * directly.
     */
    private ArrayList<Citizen> citizens = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        prepareCommonWidgets();
        // The default citizen first, then the others as loaded by Home
        Citizen defaultCitizen = getMyCUPApplication().getDefaultCitizen();
        ArrayList<String> nicknames = new ArrayList<>();
        for (Citizen citizen : getMyCUPApplication().getAvailableCitizens()) {
            // A citizen whose id matches the default is inserted at 0 and the others are appended.
            // For A, B (default), C the order becomes B, A, C.
            int position = (defaultCitizen != null && citizen.getId() == defaultCitizen.getId()) ? 0 : citizens.size();
            citizens.add(position, citizen);
            nicknames.add(position, citizen.getNickname());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nicknames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinnerBookingCitizen = (Spinner) findViewById(R.id.spinnerBookingCitizen);
        spinnerBookingCitizen.setAdapter(adapter);
        findViewById(R.id.buttonBookingSsn).setOnClickListener(this);
        findViewById(R.id.buttonBookingLp).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A new appointment for the chosen citizen and access type
        Citizen citizen = citizens.get(spinnerBookingCitizen.getSelectedItemPosition());
        Appointment newAppointment = new Appointment();
        newAppointment.setCf(citizen.getCf());
        newAppointment.setNickname(citizen.getNickname());
        newAppointment.setTeamCardId(citizen.getTeamCardId());
        newAppointment.setEmail(citizen.getEmail());
        newAppointment.setPhone(citizen.getPhone());
        // Any click that is not the SSN button means LP access.
        newAppointment.setSsnAccess(v.getId() == R.id.buttonBookingSsn);
        getMyCUPApplication().setSelectedAppointment(newAppointment);
        // Marks the flow as a new booking rather than a move of an existing one.
        getMyCUPApplication().setIsMovingAppointment(false);
        Intent openBookingActivity = new Intent();
        openBookingActivity.setClass(this, newAppointment.isSsnAccess() ? BookingSsnActivity.class : BookingLpActivity
                .class);
        startActivity(openBookingActivity);
    }
}
