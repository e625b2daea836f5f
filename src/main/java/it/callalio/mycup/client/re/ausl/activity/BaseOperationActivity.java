package it.callalio.mycup.client.re.ausl.activity;

/**
 * Base of the booking flow's screens.
 */
public abstract class BaseOperationActivity extends BaseActivity {

}
