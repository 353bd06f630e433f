/*
 * get finds the fragment by its tag or adds a new one without a view, so callers within the
 * activity share one ImageLoader.
 */
package images;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * A retained, view-less fragment that keeps the icon loader of SelectAppImageActivity across
 * recreation.
 */
public class RetainedState extends Fragment {

    private static final String TAG = "images.RetainedState";

    public final ImageLoader imageLoader = new ImageLoader();

    public static RetainedState get(FragmentManager fm) {
        RetainedState state = (RetainedState) fm.findFragmentByTag(TAG);
        if (state == null) {
            state = new RetainedState();
            fm.beginTransaction().add(state, TAG).commitAllowingStateLoss();
        }
        return state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this object, and with it the loader's icon cache, when the
        // activity is recreated.
        setRetainInstance(true);
    }
}
