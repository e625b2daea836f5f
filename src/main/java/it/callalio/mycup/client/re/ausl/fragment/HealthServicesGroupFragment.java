package it.callalio.mycup.client.re.ausl.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.HealthServiceGroupAdapter;
import it.callalio.mycup.client.re.ausl.decorator.DividerItemDecoration;
import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups;

/**
 * @see Fragment
 *
 */
public class HealthServicesGroupFragment extends Fragment {
    
    /* Parameters */
    /** Fragment argument, represented as a Health Service Group */
    private static final String BUNDLE_KEY_HEALTHSERVICES_GROUP = "MYCUP_BUNDLE_KEY_HEALTHSERVICES_GROUP";
    
    /* Objects, Widgets and Layouts */
    /** The {@link RecyclerView} showing the health services of the group */
    private RecyclerView recyclerViewHealthServices;
    
    /**
     * Create a new instance of {@link HealthServicesGroupFragment} with the specified
     * {@link HealthServicesGroups.HealthServiceGroup}.
     * 
     * @param healthServiceGroup the {@link HealthServicesGroups.HealthServiceGroup} to render as
     *            RecyclerView
     * @return a new instance of HealthServicesGroupFragment
     */
    public static HealthServicesGroupFragment newInstance(HealthServicesGroups.HealthServiceGroup healthServiceGroup) {
        Bundle args = new Bundle();
        // The group travels as a Parcelable in the arguments, so it is restored when the framework
        // recreates the fragment.
        args.putParcelable(BUNDLE_KEY_HEALTHSERVICES_GROUP, healthServiceGroup);
        HealthServicesGroupFragment fragment = new HealthServicesGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout for the fragment into the Activity
        // Inflate doesn't attach the new inflated view to the container
        View rootView = inflater.inflate(R.layout.booking_lp_healthservices_group, container, false);

        // Get the context from the parent
        Context context = getActivity();
        // This is null unless the fragment was created by newInstance.
        Bundle args = getArguments();
        
        // Read the health service group from the fragment argument
        HealthServicesGroups.HealthServiceGroup healthServiceGroup = args.getParcelable(BUNDLE_KEY_HEALTHSERVICES_GROUP);
        
        // Use a RecyclerView to show a list
        recyclerViewHealthServices = (RecyclerView) rootView.findViewById(R.id.recyclerViewBookingLpHealthServicesGroup);
        
        // This ensures changes in content never change the layout size of the RecyclerView
        recyclerViewHealthServices.setHasFixedSize(true);
        
        // Use LinearLayoutManager (others available GridLayoutManager and StaggeredGridLayoutManager
        RecyclerView.LayoutManager recyclerViewHealthServicesLayoutManager = new LinearLayoutManager(context);
        recyclerViewHealthServices.setLayoutManager(recyclerViewHealthServicesLayoutManager);
        HealthServiceGroupAdapter recyclerViewHealthServicesAdapter = new HealthServiceGroupAdapter(recyclerViewHealthServices, healthServiceGroup);
        // The host activity must implement OnRecyclerViewItemClickListener, or this cast throws
        // ClassCastException.
        recyclerViewHealthServicesAdapter.setOnItemClickListener((HealthServiceGroupAdapter.OnRecyclerViewItemClickListener) context);
        recyclerViewHealthServices.setAdapter(recyclerViewHealthServicesAdapter);
        
        // DividerItemDecoration
        recyclerViewHealthServices.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        // Return the view
        return rootView;
    }
    
    // Provide a method to the activity to swap the data
    public void swapHealthServiceGroup(HealthServicesGroups.HealthServiceGroup newHealthServiceGroup) {
    	// Swap the fragment argument
    	Bundle args = getArguments();
    	// Call this only after onCreateView has run, because the adapter swap below reads the
    	// RecyclerView field set there. Updating the arguments makes a later view recreation show
    	// the new group instead of the original one.
    	if (args != null) {
    		args.putParcelable(BUNDLE_KEY_HEALTHSERVICES_GROUP, newHealthServiceGroup);
    	}
    	
    	// replace data in the existing adapter
    	((HealthServiceGroupAdapter)recyclerViewHealthServices.getAdapter()).swapHealthServiceGroup(newHealthServiceGroup);
    }
    
}
