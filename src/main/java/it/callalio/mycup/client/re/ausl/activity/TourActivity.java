/*
 * Shows a paged tour: a ViewPager filled by TourPagerAdapter through the support fragment manager,
 * with a circle indicator bound to it that follows the current page.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.TourPagerAdapter;

public class TourActivity extends BaseActivity {
	
	private static final String LOG_TAG = "TOUR";	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tour);
		
		prepareCommonWidgets();
        
		TourPagerAdapter tourPagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
		
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerTour);

        viewPager.setAdapter(tourPagerAdapter);
        
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.viewPagerTourIndicator);
        
        indicator.setViewPager(viewPager);
        // With snap on, the indicator jumps from circle to circle on page change instead of
        // sliding along with the scroll.
        indicator.setSnap(true);
        
    }

}
