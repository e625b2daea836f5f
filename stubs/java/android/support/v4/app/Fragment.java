// Small replacement of the Support Library Fragment for this app: the platform Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
