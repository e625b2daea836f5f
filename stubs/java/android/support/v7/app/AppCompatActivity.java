// Small replacement of the Support Library AppCompatActivity for this app: a Toolbar as the platform action bar, Up to the parent activity intent.
package android.support.v7.app;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/**
	 * Platform ActionBar here, not the library's own class.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public Intent getSupportParentActivityIntent() {
		return getParentActivityIntent();
	}

	/**
	 * Called for the home item of the action bar shown as Up: goes back to {@link #getSupportParentActivityIntent()}.
	 */
	@Override
	public boolean onNavigateUp() {
		Intent upIntent = getSupportParentActivityIntent();
		if (upIntent == null) {
			return false;
		}
		upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(upIntent);
		finish();
		return true;
	}
}
