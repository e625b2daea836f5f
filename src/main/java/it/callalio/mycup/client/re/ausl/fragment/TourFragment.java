package it.callalio.mycup.client.re.ausl.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

/**
 * @see Fragment
 *
 */
public class TourFragment extends Fragment {
    
    /* Parameters */
    /** Fragment argument, represented as a layout resource ID */
    private static final String BUNDLE_KEY_RES_ID = "MYCUP_BUNDLE_KEY_RES_ID";
    
    /**
     * Create a new instance of {@link TourFragment} with the specified layout.
     * 
     * @param layoutResId the layout resource ID to inflate
     * @return a new instance of TourFragment
     */
    public static TourFragment newInstance(int layoutResId) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_RES_ID, layoutResId);
        TourFragment fragment = new TourFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        
        // Inflate the view using the layout resource ID into the fragment argument
        int layoutResId = args.getInt(BUNDLE_KEY_RES_ID);
        View rootView = inflater.inflate(layoutResId, container, false);
        
        // Get the context from the parent activity and set up the page views
        Context context = getActivity();
        // Only tour_page00 needs setup. Any other layout ID is returned just as inflated.
        switch (layoutResId) {
            // Switching on R.layout values compiles only while those IDs are constants, as they
            // are in an application module.
            case R.layout.tour_page00:
                final TextView textViewSocial = (TextView) rootView.findViewById(R.id.textViewTourPage00Social);
                // Without LinkMovementMethod, links in the text are drawn but ignore taps.
                textViewSocial.setMovementMethod(LinkMovementMethod.getInstance());
                
                final TextView textViewDeveloper = (TextView) rootView.findViewById(R.id.textViewTourPage00Developer);
                textViewDeveloper.setMovementMethod(LinkMovementMethod.getInstance());

                final TextView textViewVersion = (TextView) rootView.findViewById(R.id.textViewTourPage00Version);
                // label_info_version is a format string that receives the app name and the version
                // name, in that order.
                textViewVersion.setText(context.getString(R.string.label_info_version, context.getText(R.string.app_name), CommonUtil.getAppVersionName(context)));
                break;
        }
        return rootView;
    }
    

}
