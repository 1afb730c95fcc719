// Stand-in for the Support Library's Fragment: the platform's Fragment does the work.
package android.support.v4.app;

/**
 * Unlike the library's Fragment, this one subclasses the platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
