/*
 * Drives the picker PicLibActivity over a seeded media store. It covers type and GIF filtering,
 * numbered selection up to a maximum, sending, buckets, the original-image toggle, handing off to
 * the system picker, cancelling and the camera cell. setUp inserts five items, which the
 * newest-first order checked below lists as beach, clip, party, receipt, sunset before filters
 * apply. Each test opens the activity through open, which passes the extras and waits for the grid
 * to fill, then taps cells and reads back the adapter's data, the number badges and the activity
 * result.
 */
package com.netease.ntunisdk.piclib;

import static com.netease.ntunisdk.piclib.PickerTestSupport.addMedia;
import static com.netease.ntunisdk.piclib.PickerTestSupport.cell;
import static com.netease.ntunisdk.piclib.PickerTestSupport.idle;
import static com.netease.ntunisdk.piclib.PickerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.fragment.TakeMediaFragment;
import com.netease.ntunisdk.piclib.view.ChooseDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picking media from the device. */
@RunWith(RobolectricTestRunner.class)
public class PickMediaTest {
    private ContentResolver resolver;
    private Uri sunset;
    private Uri beach;
    private Uri receipt;
    private Uri party;
    private Uri clip;

    @Before
    public void setUp() throws Exception {
        PickerTestSupport.installMediaStore();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The numbers 100 to 500 match the newest-first order checked below: beach 500, clip 400,
        // party 300, receipt 200, sunset 100.
        sunset = addMedia(resolver, "DCIM/Camera", "sunset.png", "image/png", 100, Color.RED);
        receipt = addMedia(resolver, "Download", "receipt.png", "image/png", 200, Color.WHITE);
        party = addMedia(resolver, "Download", "party.gif", "image/gif", 300, Color.BLUE);
        clip = addMedia(resolver, "Movies", "clip.mp4", "video/mp4", 400, 0);
        beach = addMedia(resolver, "DCIM/Camera", "beach.png", "image/png", 500, Color.YELLOW);
    }

    private PicLibActivity open(Intent extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicLibActivity.class).putExtras(extras);
        ActivityController<PicLibActivity> controller = Robolectric.buildActivity(PicLibActivity.class, intent).setup();
        PicLibActivity activity = controller.get();
        // The media query finishes asynchronously; wait until the grid shows at least one item.
        PickerTestSupport.waitUntil(() -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.rv_us_pic_lib_local_media);
    }

    private static List<MediaInfoEntity> shown(Activity activity) {
        return ((ShowLocalRecAdapter) grid(activity).getAdapter()).getData();
    }

    private static List<Uri> uris(List<MediaInfoEntity> entities) {
        List<Uri> uris = new ArrayList<>();
        for (MediaInfoEntity entity : entities) {
            uris.add(entity.uri);
        }
        return uris;
    }

    /**
     * Tapping a cell's number badge toggles its selection; idle lets the grid rebind so badges
     * show the new numbers.
     */
    private static void tapNumber(Activity activity, int position) {
        cell(grid(activity), position).findViewById(R.id.tv_us_pic_lib_item_sel_num).performClick();
        idle();
    }

    private static String number(Activity activity, int position) {
        return text(cell(grid(activity), position), R.id.tv_us_pic_lib_item_sel_num);
    }

    @Test
    public void pickThreeAndSendInOrder() throws Exception {
        PicLibActivity activity = open(new Intent().putExtra(PicLibActivity.EXTRA_MAX_NUM, 3));
        // The default type shows images and videos, and party, a GIF, is left out without
        // EXTRA_SUPPORT_GIF.
        assertEquals("newest first, GIF left out", Arrays.asList(beach, clip, receipt, sunset), uris(shown(activity)));

        // Positions 2, 0 and 3 are receipt, beach and sunset, numbered 1, 2 and 3 in tap order.
        tapNumber(activity, 2);
        tapNumber(activity, 0);
        tapNumber(activity, 3);
        assertEquals("1", number(activity, 2));
        assertEquals("2", number(activity, 0));
        assertEquals("3", number(activity, 3));
        assertEquals("Send(3)", text(activity.getWindow().getDecorView(), R.id.bt_us_pic_lib_show_send));

        // Position 1 is clip; with three already picked, it gets no number.
        tapNumber(activity, 1);
        assertEquals("the maximum stops a fourth", "", number(activity, 1));

        // Deselecting beach, number 2, closes the gap: sunset moves from 3 to 2.
        tapNumber(activity, 0);
        assertEquals("", number(activity, 0));
        assertEquals("renumbered", "2", number(activity, 3));

        activity.findViewById(R.id.bt_us_pic_lib_show_send).performClick();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result lists the remaining picks in number order: receipt, then sunset.
        assertEquals(Arrays.asList(receipt, sunset), shadow.getResultIntent().getParcelableArrayListExtra(PicLibActivity.EXTRA_SELECTED));
    }

    @Test
    public void typesGifAndSingleChoice() throws Exception {
        // The video type shows only clip.
        PicLibActivity videos = open(new Intent().putExtra(PicLibActivity.EXTRA_MEDIA_TYPE, "video"));
        assertEquals(Arrays.asList(clip), uris(shown(videos)));

        PicLibActivity single = open(new Intent().putExtra(PicLibActivity.EXTRA_MEDIA_TYPE, "image")
                .putExtra(PicLibActivity.EXTRA_SUPPORT_GIF, true).putExtra(PicLibActivity.EXTRA_MAX_NUM, 1));
        // Image type with GIF support: party appears and clip is gone.
        assertEquals(Arrays.asList(beach, party, receipt, sunset), uris(shown(single)));
        tapNumber(single, 0);
        // With a maximum of 1, picking receipt moves the selection off beach instead of being
        // refused.
        tapNumber(single, 2);
        assertEquals("maximum 1 swaps", "", number(single, 0));
        assertEquals("1", number(single, 2));
        assertEquals("Send(1)", text(single.getWindow().getDecorView(), R.id.bt_us_pic_lib_show_send));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bucketsOriginalToggleCancelAndOther() throws Exception {
        // 40 screenshots dated 10 to 49, older than every seeded item, make the grid long enough
        // to scroll.
        for (int i = 0; i < 40; i++) {
            addMedia(resolver, "Pictures/Screenshots", "shot" + i + ".png", "image/png", 10 + i, Color.GREEN);
        }
        PicLibActivity activity = open(new Intent());
        // 44 is 40 screenshots plus beach, clip, receipt and sunset; the GIF is left out.
        assertEquals(44, shown(activity).size());
        grid(activity).scrollBy(0, 10000);  // the cells scrolled off go to the recycled-view pool
        idle();
        // A view holder for position 43, the last item, shows the scroll reached the end.
        assertNotNull("scrolled to the last picture", grid(activity).findViewHolderForAdapterPosition(43));
        activity.findViewById(R.id.ll_us_pic_lib_choose_bucket).performClick();
        idle();
        RecyclerView buckets = activity.findViewById(R.id.rv_us_pic_lib_bucket);
        assertEquals(View.VISIBLE, buckets.getVisibility());
        // Recent, the bucket with all media, comes first; Camera, from DCIM/Camera, holds beach
        // and sunset.
        assertEquals("Recent", text(cell(buckets, 0), R.id.tv_us_pic_lib_bucket_name));
        assertEquals("Camera", text(cell(buckets, 1), R.id.tv_us_pic_lib_bucket_name));
        assertEquals("2", text(cell(buckets, 1), R.id.tv_us_pic_lib_bucket_count));
        cell(buckets, 1).performClick();
        idle();
        assertEquals("Camera", text(activity.getWindow().getDecorView(), R.id.tv_us_pic_lib_bucket_name_show));
        assertEquals(Arrays.asList(beach, sunset), uris(shown(activity)));
        ImageView thumb = cell(grid(activity), 1).findViewById(R.id.iv_us_pic_lib_item_thumb);
        // The thumbnail loads asynchronously; position 1 in the Camera bucket is sunset, drawn
        // red.
        PickerTestSupport.waitUntil(() -> thumb.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals("the cell shows its picture", Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        View original = activity.findViewById(R.id.v_us_pic_lib_show_ori_image);
        assertFalse(original.isSelected());
        activity.findViewById(R.id.ll_us_pic_lib_switch_show_ori_image).performClick();
        idle();
        // The original-image toggle shows its state through isSelected.
        assertTrue(original.isSelected());

        // "other": the system picker's answer is the result
        activity.findViewById(R.id.tv_us_pic_lib_show_other).performClick();
        idle();
        // pictures or videos: the choice dialog asks, then the system picker opens
        ChooseDialog choose = (ChooseDialog) ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        choose.findViewById(R.id.tv_us_pic_lib_choose_video).performClick();
        Intent system = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
        assertEquals("video/*", system.getType());
        Intent picked = new Intent().setData(Uri.parse("content://other.app/picture/7"));
        // Delivers the system picker's answer with the request code ShowMediaFragment.TO_OTHER;
        // the picked uri becomes the activity's whole result list.
        activity.onActivityResult(com.netease.ntunisdk.piclib.fragment.ShowMediaFragment.TO_OTHER, Activity.RESULT_OK, picked);
        assertEquals(Arrays.asList(Uri.parse("content://other.app/picture/7")),
                shadowOf(activity).getResultIntent().getParcelableArrayListExtra(PicLibActivity.EXTRA_SELECTED));

        // A fresh activity, so the earlier result does not affect this check.
        PicLibActivity cancelled = open(new Intent());
        cancelled.findViewById(R.id.tv_us_pic_lib_show_cancel).performClick();
        idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void cameraCellTakesAPictureThatJoinsTheGridSelected() throws Exception {
        // A camera activity that resolves ACTION_IMAGE_CAPTURE, so the camera cell has an app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        PicLibActivity activity = open(new Intent().putExtra(PicLibActivity.EXTRA_SUPPORT_CAMERA, true)
                .putExtra(PicLibActivity.EXTRA_MEDIA_TYPE, "image"));
        // Three images plus the camera cell, which counts as an entry of the data at index 0.
        assertEquals(4, shown(activity).size());

        cell(grid(activity), 0).performClick();
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picker supplies the output uri; the test acts as the camera by writing a 20x20 JPEG
        // there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = resolver.openOutputStream(output)) {
            android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
            shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns RESULT_OK for the capture request just started.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        assertEquals(5, shown(activity).size());
        // The new picture goes to index 1, right after the camera cell, and is selected as number
        // 1.
        assertEquals("the new picture follows the camera cell", output, shown(activity).get(1).uri);
        assertEquals("1", number(activity, 1));
        // The capture fragment is gone once the result is handled.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof TakeMediaFragment));
    }
}
