/*
 * An end-to-end check of the picture picker's preview screen. Three pictures go into the media
 * store and PicLibActivity opens on them. Two are selected in the grid, and the preview opens on
 * the third. The test then toggles selection from the preview badge, moves through the pager and
 * the thumbnail strip, and goes back to the grid. Last, it sends and checks that the activity's
 * result lists the selected uris in the order they were picked. Every click is followed by idle so
 * that fragment transactions and adapter updates have run before the next assertion.
 */
package com.netease.ntunisdk.piclib;

import static com.netease.ntunisdk.piclib.PickerTestSupport.addMedia;
import static com.netease.ntunisdk.piclib.PickerTestSupport.cell;
import static com.netease.ntunisdk.piclib.PickerTestSupport.idle;
import static com.netease.ntunisdk.piclib.PickerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.piclib.adapter.PrevListAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Previewing, selecting there and sending. */
@RunWith(RobolectricTestRunner.class)
public class PreviewMediaTest {

    /**
     * Maps the strip's entities to their uris in order, so an assertion checks order as well as
     * membership.
     */
    private static List<Uri> uris(List<MediaInfoEntity> entities) {
        List<Uri> uris = new ArrayList<>();
        for (MediaInfoEntity entity : entities) {
            uris.add(entity.uri);
        }
        return uris;
    }

    @Test
    public void previewPagesSelectsAndSends() throws Exception {
        PickerTestSupport.installMediaStore();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The increasing date_added values (100, 200, 300) fix the grid order the later positions
        // rely on.
        Uri first = addMedia(resolver, "DCIM/Camera", "first.png", "image/png", 100, Color.RED);
        Uri second = addMedia(resolver, "DCIM/Camera", "second.png", "image/png", 200, Color.GREEN);
        Uri third = addMedia(resolver, "DCIM/Camera", "third.png", "image/png", 300, Color.BLUE);
        PicLibActivity activity = Robolectric.buildActivity(PicLibActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PicLibActivity.class)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_us_pic_lib_local_media);
        // The grid's adapter appears and fills only after the media store has been read, so the
        // test waits for all three rows before it touches a cell.
        PickerTestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);

        // grid: third, second, first; select second and first, then open the unselected third
        cell(grid, 1).findViewById(R.id.tv_us_pic_lib_item_sel_num).performClick();
        idle();
        // Selection numbers follow click order: second becomes 1 and first becomes 2.
        cell(grid, 2).findViewById(R.id.tv_us_pic_lib_item_sel_num).performClick();
        idle();
        // A tap on the cell body, not on its number, opens the preview instead of toggling the
        // selection.
        cell(grid, 0).performClick();
        idle();

        ViewPager2 pager = activity.findViewById(R.id.vp_us_pic_lib_preview_pager);
        RecyclerView strip = activity.findViewById(R.id.rv_us_pic_lib_preview_list);
        PrevListAdapter stripAdapter = (PrevListAdapter) strip.getAdapter();
        View root = activity.getWindow().getDecorView();
        // The pager is expected to list the selected pictures in selection order and then the
        // tapped one (second, first, third), so the tapped third is at index 2.
        assertEquals("opens at the tapped item", 2, pager.getCurrentItem());
        // An empty badge means the picture on screen is not selected.
        assertEquals("", text(root, R.id.tv_us_pic_lib_preview_pager_selected_index));
        // The strip is shown because the selection is not empty, and it holds only selected items,
        // in selection order.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_us_pic_lib_preview_rv_bg).getVisibility());
        assertEquals(Arrays.asList(second, first), uris(stripAdapter.getData()));

        View badge = activity.findViewById(R.id.fl_us_pic_lib_preview_pager_selected);
        // Selecting from the badge appends third as number 3 to the strip, and the send label
        // counts all three.
        badge.performClick();
        idle();
        assertEquals("3", text(root, R.id.tv_us_pic_lib_preview_pager_selected_index));
        assertEquals(Arrays.asList(second, first, third), uris(stripAdapter.getData()));
        assertEquals("Send(3)", text(root, R.id.bt_us_pic_lib_preview_send));

        // Without smooth scrolling the page changes at once, so one idle is enough before reading
        // the badge.
        pager.setCurrentItem(0, false);
        idle();
        assertEquals("1", text(root, R.id.tv_us_pic_lib_preview_pager_selected_index));
        // The strip marks the entry for the page on screen, here second at strip position 0.
        assertTrue(stripAdapter.getData().get(0).previewListSelected);
        // Unselecting second renumbers the rest (first 1, third 2) and drops second from the
        // strip, while the page stays in the pager with a blank badge.
        badge.performClick();
        idle();
        assertEquals("", text(root, R.id.tv_us_pic_lib_preview_pager_selected_index));
        assertEquals(Arrays.asList(first, third), uris(stripAdapter.getData()));

        // a tap on the strip moves the pager to that item
        cell(strip, 1).performClick();
        idle();
        // Strip position 1 is now third, so the pager jumps to third at index 2, whose badge shows
        // its new number 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("2", text(root, R.id.tv_us_pic_lib_preview_pager_selected_index));

        // back to the grid with the selection kept, then into the preview again
        activity.findViewById(R.id.ll_us_pic_lib_preview_back).performClick();
        idle();
        // Back only closes the preview fragment and keeps the activity running.
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PreviewMediaFragment));
        // The grid shows the renumbered selection: third (grid 0) is 2 and first (grid 2) is 1.
        assertEquals("2", text(cell(grid, 0), R.id.tv_us_pic_lib_item_sel_num));
        assertEquals("1", text(cell(grid, 2), R.id.tv_us_pic_lib_item_sel_num));
        // Opens the preview again on the unselected second and sends without changing anything.
        cell(grid, 1).performClick();
        idle();
        activity.findViewById(R.id.bt_us_pic_lib_preview_send).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is in selection order (first, third), not in grid order.
        assertEquals(Arrays.asList(first, third), shadowOf(activity).getResultIntent().getParcelableArrayListExtra(PicLibActivity.EXTRA_SELECTED));
    }
}
