/*
 * Reads the breadcrumb extra from the host's intent and puts it in front of the title.
 */
package helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/** Builds an edit screen's subtitle from the host's breadcrumb. */
public final class SubtitleHelper {

    private SubtitleHelper() {
    }

    /**
     * The host's breadcrumb, " > ", then the title; the title alone when there is no breadcrumb.
     */
    public static String getSubtitle(Context context, Intent intent, String title) {
        String breadcrumb = intent == null ? null
                : intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        // A null intent, a missing extra or an empty string all give the bare title; breadcrumb
        // "Tasks" with title "Edit" gives "Tasks > Edit".
        if (TextUtils.isEmpty(breadcrumb))
            return title;
        return breadcrumb + " > " + title;
    }
}
