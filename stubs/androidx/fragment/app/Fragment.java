/*
 * Stand-in for androidx.fragment.app.Fragment (the androidx fragment AAR is not served by the
 * reachable registries): the platform's android.app.Fragment under the androidx name.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
