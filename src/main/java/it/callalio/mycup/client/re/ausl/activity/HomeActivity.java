/*
 * Acts as the main menu: four cards lead to booking, appointments, the citizens list and the tour.
 * Every card but the tour requires the application to be activated; otherwise ActivationActivity
 * opens instead. On creation, two cursor loaders copy the default citizen and the full citizen
 * list into the application object, and the booking card later checks that list. The screen also
 * shows any startup error or notification text it receives. It registers with Google Play Services
 * whenever the application is activated.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.service.GCMIntentService;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.util.GCMUtil;

import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener,
LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both loaders report to the same callbacks and are told apart by loader.getId().
	 */
	private static final int LOADER_DEFAULT_CITIZEN = 1;
	private static final int LOADER_CITIZENS_LIST = 2;
	
	private static final String LOG_TAG = "HOME";

	private CardView cardBooking;
	private CardView cardAppointments;
	private CardView cardCitizens;
	private CardView cardTour;

   	@Override
	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
   		setContentView(R.layout.home);
   		
   		prepareCommonWidgets();

		cardBooking = (CardView)findViewById(R.id.cardViewHomeBooking);
		cardBooking.setOnClickListener(this);

		cardAppointments = (CardView)findViewById(R.id.cardViewHomeAppointments);
		cardAppointments.setOnClickListener(this);

		cardCitizens = (CardView)findViewById(R.id.cardViewHomeCitizens);
		cardCitizens.setOnClickListener(this);

		cardTour = (CardView)findViewById(R.id.cardViewHomeTour);
		cardTour.setOnClickListener(this);
		
		// Search for the default user and the citizens list
		if(!getMyCUPApplication().isActivated()) {
			// Application is not activated, force activation
			switchToActivation();
		}
		// Both loaders start even right after ActivationActivity is launched, because
		// startActivity does not finish this activity. restartLoader re-runs both queries on every
		// creation.
		getSupportLoaderManager().restartLoader(LOADER_DEFAULT_CITIZEN, null, this);
		getSupportLoaderManager().restartLoader(LOADER_CITIZENS_LIST, null, this);
		
		// Clear booking mode
		getMyCUPApplication().setIsMovingAppointment(false);
		
		// Check if a startup error is detected
		if(getMyCUPApplication().getStartupErrorMessage() != null) {
			// Show the error message to the user and block the application
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog ignores back presses and outside taps. The positive button finishes this
			// activity and terminates the application, while the negative button only closes the
			// dialog.
			builder.setMessage(getMyCUPApplication().getStartupErrorMessage())
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
						CommonUtil.terminateApplication();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
		if(getIntent().hasExtra(GCMIntentService.EXTRA_NOTIFICATION_CLICKED)) {
			// The text extra is cast to String. A notification without text shows no dialog.
			String notificationText = (String)getIntent().getExtras().get(GCMIntentService.EXTRA_NOTIFICATION_TEXT);
			if(notificationText != null) {
				CommonUtil.showAlertDialog(this, notificationText);
			}
		}
		
		// Register GCM
		if(getMyCUPApplication().isActivated()) {
			// Only an activated application registers for push messages.
			GCMUtil.getInstance(getApplicationContext()).registerGooglePlayServices(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    //Register GCM
		if(getMyCUPApplication().isActivated() && !ApplicationInstance.googlePlayServicesResolutionPresented) {
			// Runs on every return to this screen, including right after onCreate. It is skipped
			// once ApplicationInstance.googlePlayServicesResolutionPresented is set.
			GCMUtil.getInstance(getApplicationContext()).registerGooglePlayServices(this);
		}
	}

	@Override
	public void onClick(View view) {
	    Intent openActivity;
	    
	    // Clear booking mode
		getMyCUPApplication().setIsMovingAppointment(false);

		// The moving-appointment flag is cleared before any card is handled, so each screen opened
		// from here starts with it false.
		switch (view.getId()) {
		case R.id.cardViewHomeBooking:
			if(!getMyCUPApplication().isActivated()) {
				// switch to activation
				switchToActivation();
			} else {
				// The list comes from LOADER_CITIZENS_LIST or from CitizensActivity. A null list,
				// for example before that load has delivered, sends the user to the citizens list,
				// and so does an empty one.
				List<Citizen> availableCitizens = getMyCUPApplication().getAvailableCitizens();
				if(availableCitizens == null || availableCitizens.size() == 0) {
					// Show error message and move to citizens list page
					Toast.makeText(this, R.string.message_generic_no_citizens, Toast.LENGTH_SHORT).show();
					// Open citizens activity
				    openActivity = new Intent();
				    openActivity.setClass(this, CitizensActivity.class);
				    startActivity(openActivity);
				} else {
					// Open booking activity
	        		openActivity = new Intent();
		        	openActivity.setClass(this, BookingActivity.class);
		        	startActivity(openActivity);
				}
			}
			break;
		case R.id.cardViewHomeAppointments:
			if(!getMyCUPApplication().isActivated()) {
				// switch to activation
				switchToActivation();
			} else {
				// Open appointments activity
				openActivity = new Intent();
				openActivity.setClass(this, AppointmentsActivity.class);
				startActivity(openActivity);
			}
			break;
		case R.id.cardViewHomeCitizens:
			if(!getMyCUPApplication().isActivated()) {
				// switch to activation
				switchToActivation();
			} else {
				// Open citizens activity
				openActivity = new Intent();
				openActivity.setClass(this, CitizensActivity.class);
				startActivity(openActivity);
			}
			break;
		// The tour is the only card that opens without activation.
		case R.id.cardViewHomeTour:
			// Open tour activity
			openActivity = new Intent();
			openActivity.setClass(this, TourActivity.class);
			startActivity(openActivity);
			break;
		default:
			break;
		}
	}
	
	private void switchToActivation() {
	    Intent openActivationActivity = new Intent();
	    openActivationActivity.setClass(this, ActivationActivity.class);
	    startActivity(openActivationActivity);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader;
		switch(id) {
		// Selects the rows whose default column is 1. No sort order is given, so with several
		// matches onLoadFinished takes whichever row comes first.
		case LOADER_DEFAULT_CITIZEN:
    		// Load default citizen
			String selection = "(" + CitizenDao.CITIZEN_COLUMN_DEFAULT + " = 1)";
    		loader = CitizenDao.getInstance().find(this, getMyCUPApplication().getAppDb(), false,
    				selection, null, null, null, null, null);
    		break;

		case LOADER_CITIZENS_LIST:
    		// Load all citizens sorted by nickname
    		loader = CitizenDao.getInstance().find(this, getMyCUPApplication().getAppDb(), false,
    				null, null, CitizenDao.ORDER_BY_CLAUSE, null, null, null);
    		break;

		default:
			loader = null;
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		List<Citizen> citizens;
		
		switch(loader.getId()) {
		case LOADER_DEFAULT_CITIZEN:
    		// Set default citizen into application
			citizens = CitizenDao.getInstance().toModels(cursor);
			// With no default row, the application's default citizen is left as it was, not
			// cleared.
			if(citizens.size() > 0) {
				getMyCUPApplication().setDefaultCitizen(citizens.get(0));
			}
    		break;

		// Same query as CitizensActivity, so both screens write the same application field.
		case LOADER_CITIZENS_LIST:
    		// Save available citizens in application
			getMyCUPApplication().setAvailableCitizens(CitizenDao.getInstance().toModels(cursor));
    		break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//No action required here
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() finishes the activity first. A pending startup error then also
		// ends the process, which covers a user who closed the error dialog with its negative
		// button.
		super.onBackPressed();
		if(getMyCUPApplication().getStartupErrorMessage() != null) {
			// We shouldn't come here, in case of startup errors the application should terminate,
			// but if not, more drastically terminate the process.
			CommonUtil.terminateApplication();
		}
	}
	
}
