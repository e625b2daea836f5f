package it.callalio.mycup.client.re.ausl.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dialog.InfoDialog;

/**
 * Shared toolbar, info menu, and back blocking while an HTTP callback is pending.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * The only menu item added here; subclasses must not reuse this id.
	 */
	private static final int MENU_ITEM_INFO = Menu.FIRST;

	protected Toolbar toolbar;

	/* id of the http call whose callback this activity is waiting for, 0 if none */
	private int waitingForAsynchThreadCallbackStatus = 0;
	private boolean isBackPrevented = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* recreated by a configuration change while a call was running: the subclass retained its id, keep waiting for it */
		Object retainedObject = getLastCustomNonConfigurationInstance();
		// Subclasses retain an Integer call id or null. Any other retained object is ignored here.
		if (retainedObject instanceof Integer) {
			setWaitingForAsynchThreadCallbackStatus((Integer) retainedObject);
			preventBack(true);
		}
	}

	public ApplicationInstance getMyCUPApplication() {
		return (ApplicationInstance) getApplication();
	}

	/**
	 * Uses the layout's toolbar as action bar, with Up where the screen has a parent.
	 */
	protected void prepareCommonWidgets() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Up is shown only when the screen declares a parent activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportParentActivityIntent() != null);
	}

	protected void preventBack(boolean prevent) {
		isBackPrevented = prevent;
	}

	@Override
	public void onBackPressed() {
		// While blocked, the back press is dropped entirely, not deferred.
		if (!isBackPrevented) {
			super.onBackPressed();
		}
	}

	protected void setWaitingForAsynchThreadCallbackStatus(int callId) {
		waitingForAsynchThreadCallbackStatus = callId;
	}

	protected int getWaitingForAsynchThreadCallbackStatus() {
		return waitingForAsynchThreadCallbackStatus;
	}

	protected void resetWaitingForAsynchThreadCallbackStatus() {
		waitingForAsynchThreadCallbackStatus = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, R.string.label_menu_info);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_INFO) {
			new InfoDialog(this).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
