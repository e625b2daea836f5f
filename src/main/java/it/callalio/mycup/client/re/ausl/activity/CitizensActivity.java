/*
 * Lists the stored citizens and opens the editor for one of them or for a new one. A cursor loader
 * reads every citizen from the application database in CitizenDao.ORDER_BY_CLAUSE order. When it
 * finishes, the rows become Citizen models, which are saved in the application object and then
 * handed to the adapter, so other screens read the same list. While the query runs, the list is
 * hidden behind a loading frame. When the editor returns RESULT_OK, the loader is restarted, which
 * refreshes both the list and the shared copy.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.CitizensAdapter;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;
import it.callalio.mycup.client.re.ausl.decorator.DividerItemDecoration;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.view.EmptableRecyclerView;

public class CitizensActivity extends BaseActivity implements
LoaderManager.LoaderCallbacks<Cursor>, CitizensAdapter.OnRecyclerViewItemClickListener, View.OnClickListener {
	
	/**
	 * Loader id matched in onCreateLoader and onLoadFinished. Loader ids and request codes are
	 * separate namespaces, so sharing the value 1 with EDIT_CITIZEN_REQUEST causes no clash.
	 */
	private static final int LOADER_CITIZENS = 1;
	
	private static final String LOG_TAG = "CITIZENS";
	
	/**
	 * One request code serves both the edit flow and the add flow, so onActivityResult treats them
	 * alike.
	 */
	private static final int EDIT_CITIZEN_REQUEST = 1;

	private EmptableRecyclerView recyclerView;
	private CitizensAdapter recyclerViewAdapter; 
	private FrameLayout frameLoading;

   	@Override
	public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
   		setContentView(R.layout.citizens);
   		
   		prepareCommonWidgets();

		//get the recycler view
		recyclerView = (EmptableRecyclerView)findViewById(R.id.recyclerViewCitizens);
		recyclerView.setHasFixedSize(true); // Improve performance, size doesn't depend from children

		//use a linear layout manager
		RecyclerView.LayoutManager recyclerViewLayoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(recyclerViewLayoutManager);
    
		//specify the adapter
		recyclerViewAdapter =
				new CitizensAdapter(recyclerView, null);
		// The adapter starts with no data (the null above), so rows appear only after
		// onLoadFinished calls swapCitizens.
		recyclerViewAdapter.setOnItemClickListener(this);
    
		recyclerView.setAdapter(recyclerViewAdapter);

		// Standard divider between rows
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

		// Empty view
		recyclerView.setEmptyView(findViewById(R.id.recyclerViewCitizensEmpty));
		
		// Loading frame
		frameLoading = (FrameLayout)findViewById(R.id.frameCitizensLoading);
		
		// Float button
		FloatingActionButton buttonAdd = (FloatingActionButton)findViewById(R.id.buttonCitizensAdd);
		buttonAdd.setOnClickListener(this);
		
		// Must stay after the view lookups, because onCreateLoader calls showWaitProgress, which
		// needs recyclerView and frameLoading to be assigned. restartLoader drops any earlier
		// loader with this id, so every creation queries the database again.
		getSupportLoaderManager().restartLoader(LOADER_CITIZENS, null, this);    		    		
   	}

	@Override
	public void onItemClick(RecyclerView parent, View itemView, int position, Citizen model) {
	    Intent openCitizenActivity = new Intent();
	    openCitizenActivity.setClass(this, CitizenActivity.class);
	    // Passing the tapped Citizen as an extra opens CitizenActivity on that record. The add
	    // button below sends no extra.
	    openCitizenActivity.putExtra(CitizenActivity.EXTRA_CITIZEN, model);
	    startActivityForResult(openCitizenActivity, EDIT_CITIZEN_REQUEST);
	}

	@Override
	public void onClick(View v) {
	    Intent openCitizenActivity;
	    switch(v.getId()) {
	    case R.id.buttonCitizensAdd:
    	    // Open citizen activity in "add" mode
	        openCitizenActivity = new Intent();
    	    openCitizenActivity.setClass(this, CitizenActivity.class);
    	    // Uses the same request code as an edit, so a successful add also triggers the reload
    	    // in onActivityResult.
    	    startActivityForResult(openCitizenActivity, EDIT_CITIZEN_REQUEST);
    	    break;
   	    default:
	    	break;
	    }
	}
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch(id) {
		// The wait progress is shown here and hidden in onLoadFinished, so the list stays hidden
		// until results arrive. The null selection returns every row, and only the sort order is
		// given.
		case LOADER_CITIZENS:
    		// Load all citizens sorted by nickname
			showWaitProgress(true);
    		loader = CitizenDao.getInstance().find(this, getMyCUPApplication().getAppDb(), false,
    				null, null, CitizenDao.ORDER_BY_CLAUSE, null, null, null);
    		break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()) {
		case LOADER_CITIZENS:
			// Models are stored in the application first and the adapter is filled from that
			// stored list, so this screen and the booking check in HomeActivity see the same data.
			showWaitProgress(false);
			
			// Save available citizens in application
			getMyCUPApplication().setAvailableCitizens(CitizenDao.getInstance().toModels(cursor));
			
			// Fill the adapter with citizens data
			recyclerViewAdapter.swapCitizens(getMyCUPApplication().getAvailableCitizens());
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to EDIT_CITIZEN_REQUEST reloads. A cancelled add or edit leaves
		// the list and the shared copy untouched.
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == EDIT_CITIZEN_REQUEST) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				// An activity changed the citizens list, reload the list
				getSupportLoaderManager().restartLoader(LOADER_CITIZENS, null, this);
			}
		}
	}
	
	/**
	 * Show/hide submit wait progress bar.
	 * 
	 * @param show True for show wait progress, false otherwise.
	 */
	private void showWaitProgress(boolean show) {
		// The two views are always set opposite to each other: true hides the list and shows the
		// loading frame, and false does the reverse.
		recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
		frameLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
