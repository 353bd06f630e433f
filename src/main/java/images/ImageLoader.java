/*
 * Shows a cached icon at once or clears the view, then fetches a missing icon on the given
 * executor and posts it back to the main thread. The view's tag holds the package last requested
 * for it, and the posted update checks that tag before applying the icon.
 */
package images;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;

/**
 * Loads app icons off the main thread into a cache that outlives the activity (held by
 * RetainedState).
 */
public class ImageLoader {

    /**
     * Holds at most 200 icons, each entry counting as one.
     */
    private final LruCache<String, Drawable> cache = new LruCache<>(200);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Shows the package's icon in the view; a view reused for another package meanwhile is left alone. */
    public void load(final ImageView view, final String packageName, final PackageManager pm, ExecutorService executor) {
        Drawable cached = cache.get(packageName);
        view.setTag(packageName);
        // Setting the cached value even when it is null clears an icon left from the view's
        // previous package.
        view.setImageDrawable(cached);
        if (cached != null || executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            Drawable icon;
            try {
                icon = pm.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not found leaves the view empty and caches nothing.
                return;
            }
            cache.put(packageName, icon);
            mainHandler.post(() -> {
                if (packageName.equals(view.getTag())) {
                    view.setImageDrawable(icon);
                }
            });
        });
    }

    public void release() {
        cache.evictAll();
    }
}
