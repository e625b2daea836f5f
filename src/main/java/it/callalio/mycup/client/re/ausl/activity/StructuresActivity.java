/*
 * Lists the structures of the zone stored in the selected appointment and lets the user pick one
 * to book at its first availability. onCreate searches the application's available-structures list
 * for the zone whose code equals the appointment's zone id and gives its structures to the
 * adapter. An empty view appears when there is nothing to show. Clicking a structure that has a
 * first availability copies its details and date into the selected appointment, then opens
 * StructureActivity in first-availability mode.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.StructuresAdapter;
import it.callalio.mycup.client.re.ausl.decorator.DividerItemDecoration;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.view.EmptableRecyclerView;

import java.util.ArrayList;

public class StructuresActivity extends BaseOperationActivity implements StructuresAdapter.OnRecyclerViewItemClickListener {
	
	private static final String LOG_TAG = "STRUCTURES";

	private StructuresAdapter recyclerViewAdapter;
	private EmptableRecyclerView recyclerView;
	
	private Appointment newAppointment = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.structures);
        
        newAppointment = getMyCUPApplication().getSelectedAppointment();
        
        prepareCommonWidgets();
                
        recyclerView = (EmptableRecyclerView)findViewById(R.id.recyclerViewStructures);
        
        recyclerView.setHasFixedSize(true);
        
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);
        
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        
        // Stays null when no zone code matches. If several zones match, the last one wins.
        ArrayList<StructuresList.Zone.Structure> structures = null;
        
        StructuresList availableStructuresList = getMyCUPApplication().getAvailableStructures();
        
        for (StructuresList.Zone zone : availableStructuresList.getZones()) {
        	
        	if (zone.getCode().equals(newAppointment.getZoneId())) {
        		
        		structures = zone.getStructures();
        		
        	}
        	
		}
        
        recyclerViewAdapter = new StructuresAdapter(recyclerView, structures);
    	
    	recyclerViewAdapter.setOnItemClickListener(this);
        
        recyclerView.setAdapter(recyclerViewAdapter);
        
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        
        recyclerView.setEmptyView(findViewById(R.id.recyclerViewStructuresEmpty));
        
        toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
        
    }

	@Override
	public void onItemClick(RecyclerView parent, View view, int position, StructuresList.Zone.Structure item) {
		
		// A null item leads to the zone-not-found alert instead of booking.
		if (item != null) {
			
			// Prenotazione sulla struttura selezionata
			
			if (item.getFirstAvailability() != null) {
			
				// These writes must come before startActivity because StructureActivity reads the
				// structure, amount and date from the selected appointment in its onCreate.
				newAppointment.setStructureId(item.getCode());
				newAppointment.setStructureName(item.getDescription());
				newAppointment.setStructureAddress(item.getAddress());
				newAppointment.setAmount(item.getAmount());
				newAppointment.setDate(item.getFirstAvailability());
				newAppointment.setStructureGeolocation(item.getGeolocation());
				
				Intent openStructureActivity = new Intent();
		    	
				openStructureActivity.setClass(StructuresActivity.this, StructureActivity.class);
		    	
				// True makes StructureActivity show and book the first-availability date just
				// stored in the appointment.
				openStructureActivity.putExtra(StructureActivity.EXTRA_OPEN_MODE_FIRST_AVAILABILITY, true);
				
				startActivity(openStructureActivity);
				
			}
			else {
				
				Toast.makeText(this, R.string.message_structures_not_available, Toast.LENGTH_SHORT).show();
				
			}
			
		}
		else {
			
			CommonUtil.showAlertDialog(StructuresActivity.this, R.string.message_structures_zone_not_found);
			
		}
		
	}
	
}
