/*
 * Lists the stored appointments in a recycler view fed by a cursor loader. On create, expired
 * appointments are marked in the database before the loader is restarted. While the query runs, a
 * loading frame replaces the list, and the cursor it returns is swapped into the adapter. Tapping
 * a row builds an Appointment from the cursor and opens AppointmentActivity for a result, and a
 * RESULT_OK reply reloads the list. When started from a tapped notification, it also shows a
 * reminder dialog with the appointment's date and time.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.AppointmentsAdapter;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.decorator.DividerItemDecoration;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.service.GCMIntentService;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.view.EmptableRecyclerView;

import java.util.Date;

public class AppointmentsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AppointmentsAdapter.OnRecyclerViewItemClickListener {
	private static final String LOG_TAG = "APPOINTMENTS";
	
	/**
	 * Loader id checked in every loader callback; any other id gets a null loader and is ignored.
	 */
	private static final int LOADER_APPOINTMENTS = 1;

	/**
	 * Request code matched in onActivityResult to tell replies from the details screen apart.
	 */
	private static final int VIEW_APPOINTMENT_REQUEST = 1;
	
	private EmptableRecyclerView recyclerView;
	private AppointmentsAdapter recyclerViewAdapter;
	
	private FrameLayout frameLoading;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.appointments);
        prepareCommonWidgets();
        
        recyclerView = (EmptableRecyclerView) findViewById(R.id.recyclerViewAppointments);
        // The list's own size does not depend on its content, so RecyclerView can skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(recyclerViewLayoutManager);
		recyclerViewAdapter = new AppointmentsAdapter(recyclerView);
		recyclerViewAdapter.setOnItemClickListener(this);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		recyclerView.setEmptyView(findViewById(R.id.recyclerViewAppointmentsEmpty));
		
		frameLoading = (FrameLayout) findViewById(R.id.frameAppointmentsLoading);
		
		/* update appointments status before displaying them in the list */
		AppointmentDao.getInstance().updateExpiredStatus(getMyCUPApplication().getAppDb());
		
        // Runs after updateExpiredStatus so the query sees the new statuses; restartLoader drops
        // any existing loader with this id and queries again.
        getSupportLoaderManager().restartLoader(LOADER_APPOINTMENTS, null, this);
        
    	// Only the presence of the flag is tested; the date extra is then read and cast to Date.
    	if (getIntent().hasExtra(GCMIntentService.EXTRA_NOTIFICATION_CLICKED)) {
    		/* read appointment details from notification */
    		Date appointmentDate = (Date) getIntent().getExtras().get(GCMIntentService.EXTRA_NOTIFICATION_APPOINTMENT_DATE);
    		
    		/* inform user about the appointment details */
    		String message = getString(R.string.message_appointments_reminder, CommonUtil.formatDateWithDayBeforeTime(appointmentDate, false), CommonUtil.formatTime(appointmentDate));
    		// The dialog appears over the list while the loader is still fetching rows.
    		CommonUtil.showAlertDialog(this, message);
    	}
    }
	
	@Override
	public void onItemClick(RecyclerView parent, View view, int position, Cursor cursor) {
		/* open appointment activity */
		getMyCUPApplication().setIsMovingAppointment(false);
		// The line above clears the shared moving flag in the application object before the
		// details screen opens.
		Intent openAppointmentActivity = new Intent();
		openAppointmentActivity.setClass(AppointmentsActivity.this, AppointmentActivity.class);
		// Reads the row the given cursor points at; the Appointment goes in as an extra, so it
		// must be Serializable or Parcelable.
		Appointment selectedAppointment = AppointmentDao.getInstance().fillInstance(cursor);
		openAppointmentActivity.putExtra(AppointmentActivity.EXTRA_APPOINTMENT, selectedAppointment);
		startActivityForResult(openAppointmentActivity, VIEW_APPOINTMENT_REQUEST);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
        switch (id) {
        // Shows the loading frame, then queries every appointment ordered by status ascending,
        // followed by the DAO's default ordering.
        case LOADER_APPOINTMENTS:
        	/* show wait progress msg */
        	showWaitProgress(true);
        	
        	/* fetch cursor listing all appointments with stored data and by default ordered by status and appointment date */
        	loader = AppointmentDao.getInstance().find(this, getMyCUPApplication().getAppDb(), false, null, null, AppointmentDao.APPOINTMENT_COLUMN_STATUS + " ASC, " + AppointmentDao.ORDER_BY_CLAUSE, null, null, null);
            break;
        }
        
        return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the appointments loader hides the loading frame, undoing the showWaitProgress(true)
		// from onCreateLoader.
		switch (loader.getId()) {
		case LOADER_APPOINTMENTS:
			/* hide wait progress msg */
			showWaitProgress(false);
			
        	recyclerViewAdapter.swapCursor(data); /* load recycler rows based on cursor fetched */
        	break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_APPOINTMENTS:
			// Passing null makes the adapter let go of the cursor the loader is about to close.
			recyclerViewAdapter.swapCursor(null); /* remove rows based on cursor first fetched */
        	break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or other result leaves the current list as it is.
		if ((requestCode == VIEW_APPOINTMENT_REQUEST) && (resultCode == RESULT_OK)) {
			/* force reload of the list, appointment details displayed in the list may be changed */
    		getSupportLoaderManager().restartLoader(LOADER_APPOINTMENTS, null, this);
		}
	}
	
	
	/**
	 * Shows exactly one of the two views: true shows the loading frame and hides the list, false
	 * does the reverse; GONE means the hidden view takes no space.
	 */
	private void showWaitProgress(boolean show) {
		recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
		frameLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
