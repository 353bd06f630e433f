/*
 * Supplies a list adapter over setting entries whose filter keeps the entries whose name contains
 * the typed text, ignoring letter case.
 */
package app.search;

import android.content.Context;
import android.widget.Filter;

import app.settings.SettingEntry;

public class SearchAdapter extends FilterableAdapter<SettingEntry> {

    private class NameFilter extends FilterBase {

        @Override
        protected boolean matches(SettingEntry original, CharSequence constraint) {
            String name = original.getName();
            // Both sides are lowercased, so the constraint "wifi" matches a name "Wifi Sleep
            // Policy".
            return name.toLowerCase().contains(constraint.toString().toLowerCase());
        }
    }

    public SearchAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public Filter getFilter() {
        return new NameFilter();
    }
}
