/*
 * Tests BaseListFragment's paging by hosting RowsFragment in a bare screen and dragging its
 * RefreshLayout with synthetic touch events. RowsFragment makes its own rows: page 1 clears the
 * list and adds 10, any other page adds 7. Each load reports its count through onLoad, which
 * decides whether a later pull up may ask for another page. The test then detaches and reattaches
 * the fragment to count init and firstInit calls.
 */
package com.obrotor.Library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrotor.Library.widget.refreshlayout.RefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Phone;

/** The base fragments, through a paged list screen like the program's own would be. */
@RunWith(RobolectricTestRunner.class)
public class BaseListFragmentTest {

    /**
     * This reuses PermissionScreen's layout without a title bar; the fragment is added to
     * android.R.id.content.
     */
    public static class Host extends BaseActivityTest.PermissionScreen {
    }

    public static class RowsFragment extends BaseListFragment {
        final List<String> rows = new ArrayList<>();
        final List<Integer> pages = new ArrayList<>();
        /**
         * init is counted on each call and firstInit only on its own; after a reattach they must
         * read 2 and 1.
         */
        int inits;
        int firstInits;
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Fixed 20 px rows give the list children to lay out within its height.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };

        @Override
        protected void init(Bundle savedInstanceState) {
            inits++;
            // The base init still runs; the override only counts the call.
            super.init(savedInstanceState);
        }

        @Override
        protected void firstInit(Bundle savedInstanceState) {
            firstInits++;
        }

        @Override
        public RecyclerView.Adapter getAdapter() {
            return adapter;
        }

        @Override
        public void getDataRequest() {
            // Both the first load and a pull down ask for page 1.
            loadPageData(1);
        }

        @Override
        public void loadPageData(int page) {
            pages.add(page);
            if (page == 1) {
                rows.clear();
            }
            // Page 1 gives 10 rows, row 0 to row 9; page 2 adds 7, row 10 to row 16. The test
            // shows a full 10 leaves pull up open, while 7 ends paging.
            int count = page == 1 ? 10 : 7;
            for (int i = 0; i < count; i++) {
                // Labels use the list's current size, so they keep counting across pages.
                rows.add("row " + rows.size());
            }
            adapter.notifyDataSetChanged();
            // The count goes to onLoad, which decides whether more pages are offered.
            onLoad(count);
        }
    }

    /** firstInit once, init on each view; the list fills; pull down loads page 1, pull up the next as onLoad allows. */
    @Test
    public void listFragmentPagesByPulling() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RowsFragment fragment = new RowsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Gives the fragment time to make its first load of page 1.
        Phone.runFor(50);
        assertEquals(1, fragment.inits);
        assertEquals(1, fragment.firstInits);
        assertEquals(10, fragment.listView.getAdapter().getItemCount());
        assertTrue(fragment.listView.getChildCount() > 0);

        pull(fragment.refreshLayout, 300);
        pull(fragment.refreshLayout, -300);
        // The pull down reloads page 1, and the pull up then loads page 2.
        assertEquals(List.of(1, 1, 2), fragment.pages);
        assertFalse(fragment.refreshLayout.isRefreshing());
        pull(fragment.refreshLayout, -300);
        assertEquals("7 rows: the last page, no pull up", List.of(1, 1, 2), fragment.pages);
        pull(fragment.refreshLayout, 300);
        // A pull down still reloads page 1 after the last page.
        assertEquals(List.of(1, 1, 2, 1), fragment.pages);
        // A 30 px drag is too short to start a load.
        pull(fragment.refreshLayout, -30);
        assertEquals("a short pull loads nothing", 4, fragment.pages.size());

        Object view = fragment.getView();
        // Detaching and reattaching calls init again but not firstInit, and it keeps the same view
        // without loading.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(2, fragment.inits);
        assertEquals(1, fragment.firstInits);
        assertSame(view, fragment.getView());
        assertEquals(4, fragment.pages.size());
    }

    /** A finger drawn down (dy &gt; 0) or up over the list; the pull ends when it lifts, and the list settles. */
    private static void pull(RefreshLayout layout, int dy) {
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The finger starts near the top for a downward drag and lower down for an upward one, so
        // it stays inside the layout. For dy -300 it goes from 400 to 100.
        float y = dy > 0 ? 50 : 400;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // There are five moves 10 ms apart, each adding a fifth of dy; for dy 300 that is 60
            // px a step.
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, x, y + dy * step / 5f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Idling 500 ms of looper time lets the refresh or load-more animation settle before the
        // next pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
