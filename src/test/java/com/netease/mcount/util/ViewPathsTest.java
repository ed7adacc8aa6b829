/*
 * Runs ViewPaths against real views in a Robolectric activity whose content is a single vertical
 * LinearLayout. It covers paths of plain, inflated, list, RecyclerView and ViewPager children,
 * RecyclerView positions, regex matching and class-hierarchy checks. As asserted, each path
 * segment is the class's simple name and a bracketed index. When the view has an id, a # and the
 * id's entry name follow. Segments run from the root down.
 */
package com.netease.mcount.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.netease.mpay.oversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** View paths for tracking. */
@RunWith(RobolectricTestRunner.class)
public class ViewPathsTest {
    private Activity activity;
    private LinearLayout column;

    @Before
    public void setUp() {
        // setup drives the activity to resumed, so its window and content frame exist for paths to
        // start from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(column);
    }

    /**
     * Every path here starts at the content frame and then the test's column set in setUp.
     */
    private static final String ROOT = "/FrameLayout[0]#content/LinearLayout[0]";

    @Test
    public void pathsOfAnInflatedLayoutAndSiblings() {
        // With attachToRoot false, inflate returns the layout's own root; it is added last below
        // and becomes the column's only FrameLayout.
        View loading = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__loading_layout, column, false);
        TextView first = new TextView(activity);
        Button button = new Button(activity);
        TextView second = new TextView(activity);
        column.addView(first);
        column.addView(button);
        column.addView(second);
        column.addView(loading);

        assertEquals(ROOT + "/FrameLayout[0]/ProgressBar[0]#netease_mpay_oversea__loading",
                ViewPaths.getViewPath(loading.findViewById(R.id.netease_mpay_oversea__loading)));
        assertEquals(ROOT + "/TextView[0]", ViewPaths.getViewPath(first));
        // a Button is a TextView, so it counts among the TextView's siblings
        assertEquals(ROOT + "/TextView[2]", ViewPaths.getViewPath(second));
        // The Button is counted among Buttons as the first one, even though it is the second
        // TextView.
        assertEquals(ROOT + "/Button[0]", ViewPaths.getViewPath(button));
        assertEquals("", ViewPaths.getViewPath(null));
    }

    @Test
    public void listRecyclerAndPagerPositions() {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        // The fixed sizes give each container room for several children, which are only created
        // during layout.
        column.addView(list, new LinearLayout.LayoutParams(300, 600));

        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        column.addView(recycler, new LinearLayout.LayoutParams(300, 600));

        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("page " + position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        column.addView(pager, new LinearLayout.LayoutParams(300, 300));
        // Without smooth scrolling, page 1 becomes current at once.
        pager.setCurrentItem(1, false);
        // The column is 300 wide and 600 + 600 + 300 = 1500 high. Measuring and laying it out
        // makes the list, recycler and pager create their children, and idling the main looper
        // runs any posted work before the asserts.
        column.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        column.layout(0, 0, 300, 1500);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 is the TextView of simple_list_item_1, whose id entry name is text1.
        assertEquals(ROOT + "/ListView[0]/TextView[1]#text1", ViewPaths.getViewPath(list.getChildAt(1)));

        View third = recycler.getChildAt(2);
        // The position inside the given RecyclerView is 2; a container that is not the item's
        // RecyclerView gives -1.
        assertEquals(2, ViewPaths.recyclerPosition(third, recycler));
        assertEquals(-1, ViewPaths.recyclerPosition(third, column));
        assertEquals(ROOT + "/RecyclerView[0]/TextView[2]", ViewPaths.getViewPath(third));

        // Pages are found by their text because the child order need not follow page order; the
        // path is still expected to show page position 1.
        View current = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if ("page 1".contentEquals(((TextView) pager.getChildAt(i)).getText())) {
                current = pager.getChildAt(i);
            }
        }
        assertEquals(ROOT + "/ViewPager[0]/TextView[1]", ViewPaths.getViewPath(current));
    }

    @Test
    public void regexAndClassHierarchyRules() {
        assertTrue(ViewPaths.matchesRegex("/FrameLayout[0]#content", ".*#content"));
        // An empty pattern matches nothing, an empty path matches no pattern, and a malformed
        // pattern gives false instead of throwing.
        assertFalse(ViewPaths.matchesRegex("/FrameLayout[0]", ""));
        assertFalse(ViewPaths.matchesRegex("", ".*"));
        assertFalse(ViewPaths.matchesRegex("/FrameLayout[0]", "[unclosed"));

        Button button = new Button(activity);
        // Button reaches android.widget.TextView through its superclasses but never reaches
        // ImageView.
        assertTrue(ViewPaths.hasClassInHierarchy(button, "android.widget.TextView"));
        assertFalse(ViewPaths.hasClassInHierarchy(button, "android.widget.ImageView"));
        assertFalse("anonymous classes stop the walk", ViewPaths.hasClassInHierarchy(new TextView(activity) {
        }, "android.widget.TextView"));
    }
}
