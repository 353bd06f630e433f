/*
 * Exercises shared list, settings and sync pieces under Robolectric, with the tests driving time
 * by hand. Animations are stepped to their end, the main looper is idled, and background loads are
 * captured and run at a chosen moment, so that a result can land while the activity is stopped.
 * Each test builds its own views or adapter from the application context. It checks only an
 * outcome a user could observe, such as a visibility, a set size, a recorded move or the items
 * shown.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fire.model.FabScrollListener;
import app.settings.SettingEntry;
import app.sync.SyncOwnerDialog;
import app.touch.DragDropCallback;
import app.touch.ItemTouchListener;

import com.zenrotro.smartrecyclerview.SelectableAdapter;
import com.zenrotro.smartrecyclerview.SelectableViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The shared list, settings and sync parts that no screen's test reaches on its own. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // Plays the animation the view was given, so its listener runs.
    private static void play(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            // Sampling at time 0 starts the animation, and sampling at 10 000 ms ends any
            // animation shorter than ten seconds. An attached AnimationListener therefore gets its
            // start and end calls and can set the final visibility. A view with no animation is
            // left as it is.
            animation.getTransformation(0, new Transformation());
            animation.getTransformation(10_000, new Transformation());
        }
    }

    @Test
    public void fabHideHidesItAndShowBringsItBack() {
        View fab = new View(context);
        FabScrollListener listener = new FabScrollListener(fab, context);
        listener.hide();
        // The visibility is checked only after the animation has played, so the check also covers
        // a state that is set when the animation ends.
        play(fab);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        listener.show();
        play(fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void sameSettingKeyInTwoTablesIsTwoSettings() {
        SettingEntry global = new SettingEntry("Wifi on", "wifi_on", 1);
        // The two entries differ only in the third constructor argument. A set size of 2 therefore
        // proves that this value takes part in equals or hashCode; equal entries would collapse to
        // size 1.
        SettingEntry system = new SettingEntry("Wifi on", "wifi_on", 3);
        assertEquals(2, new HashSet<>(Arrays.asList(global, system)).size());
    }

    @Test
    public void dragPastOneNeighbourIsReportedAsOneMove() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(context);
                // Rows have a minimum height of 50 px, so all three fit in the 500 px list and
                // each gets a view holder.
                row.setMinimumHeight(50);
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // findViewHolderForAdapterPosition finds only holders that exist after a layout pass, so
        // the list is measured and laid out at 100 by 500 before anything is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        List<String> moves = new ArrayList<>();
        DragDropCallback callback = new DragDropCallback(new ItemTouchListener() {
            @Override
            public void onItemDismissed(int position) {
            }

            @Override
            public void onItemMoved(int from, int to) {
                moves.add(from + ">" + to);
            }
        }, ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Replays what ItemTouchHelper does in a drag: select row 0 for dragging, move it over row
        // 1 once, then clear it. The only recorded move must be "0>1", whether the callback
        // reports it during onMove or at clearView.
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        callback.clearView(list, first);
        assertEquals(Arrays.asList("0>1"), moves);
    }

    @Test
    public void syncOwnerLoadEndingEmptyWhileStoppedRemovesTheDialog() {
        // No sync adapters exist, so the dialog's load can only come back empty.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued in loads instead of run, so the test decides exactly when the
        // load finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().getFragmentManager().beginTransaction()
                .add(SyncOwnerDialog.newInstance("com.example.account"), SyncOwnerDialog.TAG).commit();
        // Idling runs the pending commit, so the dialog is created and queues its load as
        // loads.get(0).
        shadowOf(Looper.getMainLooper()).idle();
        // The activity saves its state and stops before the load runs. The result therefore
        // arrives after onSaveInstanceState, when a plain fragment commit is no longer allowed.
        screen.pause().saveInstanceState(new Bundle()).stop();
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The check comes after start and resume, so a removal that the dialog holds back until
        // the activity returns also passes.
        screen.start().resume();
        assertNull(screen.get().getFragmentManager().findFragmentByTag(SyncOwnerDialog.TAG));
    }

    /**
     * Minimal string adapter for the filter test. It never creates view holders, because items are
     * read back through getItem rather than through a RecyclerView.
     */
    private static class Words extends SelectableAdapter<String, SelectableViewHolder> {

        Words(Context context) {
            super(context);
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected DiffUtil.Callback createDiffCallback(List<String> oldItems, List<String> newItems) {
            return new DiffCallback(oldItems, newItems) {
                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    // Items match by string equality and contents always count as the same, so the
                    // diff sees only insertions, removals and moves.
                    return oldItems.get(oldPosition).equals(newItems.get(newPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return true;
                }
            };
        }

        List<String> filtered(String constraint) throws InterruptedException {
            boolean[] done = {false};
            // The filter delivers its result on the main looper. The loop therefore idles it every
            // 10 ms until the listener sets done, gives up after 100 rounds (about one second),
            // and then reads whatever is shown.
            getFilter().filter(constraint, count -> done[0] = true);
            for (int i = 0; i < 100 && !done[0]; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++)
                shown.add(getItem(i));
            return shown;
        }
    }

    @Test
    public void filterFollowsItemsSetOrDismissedAfterAnEarlierFilter() throws Exception {
        Words words = new Words(context);
        words.setItems(Arrays.asList("apple", "banana"));
        assertEquals(Arrays.asList("banana"), words.filtered("b"));
        // Clearing with "" between steps shows every item again. The later checks then prove that
        // setItems and onItemDismissed change the list the filter works from, not only the list
        // shown. A stale source would bring back "banana" after the new items and "cherry" after
        // the dismissal of row 0.
        words.filtered("");
        words.setItems(Arrays.asList("cherry", "blueberry"));
        assertEquals(Arrays.asList("blueberry"), words.filtered("b"));
        words.filtered("");
        words.onItemDismissed(0);
        assertEquals(Arrays.asList("blueberry"), words.filtered(""));
    }
}
