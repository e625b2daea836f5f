package it.callalio.mycup.client.re.ausl.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @see Fragment
 *
 */
public class BookingSsnFragment extends Fragment {
    
    /* Parameters */
    /** Fragment argument, represented as a layout resource ID */
    private static final String BUNDLE_KEY_RES_ID = "MYCUP_BUNDLE_KEY_RES_ID";
    
    
    /*
     * Interface that an Activity must implement to receive a callback once the
     * view of a BookingSsnFragment instance has been created.
     */
    public interface OnFragmentViewCreated {
        
        /**
         * Switch on the layout resource ID and can set views.
         * 
         * @param layoutResId the layout resource ID
         * @param rootView the inflated view
         * @see View#findViewById
         */
        void onBookingSsnFragmentCreated(int layoutResId, View rootView);
    }
    
    /**
     * Create a new instance of {@link BookingSsnFragment} with the specified layout.
     * 
     * @param layoutResId the layout resource ID to inflate
     * @return a new instance of BookingSsnFragment
     */
    public static BookingSsnFragment newInstance(int layoutResId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_RES_ID, layoutResId);
        BookingSsnFragment fragment = new BookingSsnFragment();
        // Arguments are kept when the framework recreates the fragment through its no-argument
        // constructor, so the layout ID is stored here rather than in a field.
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is null if the fragment was not built through newInstance, and the getInt call
        // below would then fail.
        Bundle args = getArguments();
        
        // Inflate the view usign the layout resource ID into the fragment argument
        int layoutResId = args.getInt(BUNDLE_KEY_RES_ID);
        // Pass false because the fragment manager adds the returned view to the container itself.
        View rootView = inflater.inflate(layoutResId, container, false);
        
        // Get the activity that has called and do callback
        Activity parent = getActivity();
        // The callback is optional. A host that does not implement the interface still gets the
        // inflated layout, only without any view setup.
        if (parent instanceof OnFragmentViewCreated) {
            ((OnFragmentViewCreated) parent).onBookingSsnFragmentCreated(layoutResId, rootView);
        }
        return rootView;
    }
    
}
