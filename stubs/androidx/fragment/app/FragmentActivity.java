/*
 * Stand-in for androidx.fragment.app.FragmentActivity (the androidx fragment AAR is not served by
 * the reachable registries): a platform Activity, whose getFragmentManager hosts the fragments.
 */
package androidx.fragment.app;

public class FragmentActivity extends android.app.Activity {
}
