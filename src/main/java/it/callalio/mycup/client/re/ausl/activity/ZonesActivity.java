/*
 * Lists the zones from the application's available-structures data. Picking one stores its code
 * and description in the selected appointment and opens StructuresActivity, which filters
 * structures by that code. Up navigation goes to HomeActivity when an appointment is being moved
 * and to BookingActivity otherwise, in both cases clearing the activities above it.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.ZonesAdapter;
import it.callalio.mycup.client.re.ausl.decorator.DividerItemDecoration;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.view.EmptableRecyclerView;

public class ZonesActivity extends BaseOperationActivity implements ZonesAdapter.OnRecyclerViewItemClickListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "ZONES";
	
    private ZonesAdapter recyclerViewAdapter;
    private EmptableRecyclerView recyclerView;
    
    private Appointment newAppointment = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.zones);
        
        prepareCommonWidgets();
        
    	recyclerView = (EmptableRecyclerView)findViewById(R.id.recyclerViewZones);
        
        recyclerView.setHasFixedSize(true);
        
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        
        // The zone list comes from application state, so the available structures must already be
        // loaded when this screen opens.
        recyclerViewAdapter = new ZonesAdapter(recyclerView, getMyCUPApplication().getAvailableStructures().getZones());
        
        recyclerViewAdapter.setOnItemClickListener(this);
        
        recyclerView.setAdapter(recyclerViewAdapter);
        
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        
        recyclerView.setEmptyView(findViewById(R.id.recyclerViewZonesEmpty));
                
        // Shows the Up arrow, whose target is decided by getSupportParentActivityIntent.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The selected appointment is read here, before any click, because onItemClick writes the
        // chosen zone into it.
        newAppointment = getMyCUPApplication().getSelectedAppointment();
        
        toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
        
    }

	@Override
	public void onItemClick(RecyclerView parent, View view, int position, StructuresList.Zone item) {
		
		// The zone code must be set before StructuresActivity starts, because its onCreate looks
		// for the zone with this exact code.
		newAppointment.setZoneId(item.getCode());
		newAppointment.setZoneName(item.getDescription());
		
		// Passa alla ricerca della struttura in quella zona
        
		Intent openStructuresActivity = new Intent();
    	
		openStructuresActivity.setClass(ZonesActivity.this, StructuresActivity.class);
    	
		startActivity(openStructuresActivity);
		
	}
    
    @Override
	public Intent getSupportParentActivityIntent() {
		
    	Intent openBookingActivity = null;
    	
    	if (getMyCUPApplication().isMovingAppointment()) {
    		
    		openBookingActivity = new Intent();
    
    		openBookingActivity.setClass(ZonesActivity.this, HomeActivity.class);
    	
    		openBookingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
    	}
    	else {
    		
	    	openBookingActivity = new Intent();
	    
	    	openBookingActivity.setClass(ZonesActivity.this, BookingActivity.class);
	    	
	    	openBookingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	
	    }
	    
	    return openBookingActivity;
	    
	}
    
}
