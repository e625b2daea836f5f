// Small replacement of the Support Library DialogFragment for this app: the platform DialogFragment, shown through the support FragmentManager.
package android.support.v4.app;

/**
 * Not a support Fragment here, unlike the library.
 */
public class DialogFragment extends android.app.DialogFragment {

	public void show(FragmentManager manager, String tag) {
		show(manager.fragmentManager, tag);
	}
}
