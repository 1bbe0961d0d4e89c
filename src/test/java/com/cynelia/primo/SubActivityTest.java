/*
 * Tests the success and failure screens, which get their images from PrimoApplication and not from
 * the intent. open stores the original and processed bitmaps and then builds the screen. choose
 * and touch drive buttons through their menus and touch handlers. The tests cover showing and
 * comparing the images, retrying, saving the result or comparison image as a JPEG to external
 * storage, and the message shown when storage is missing. assertColor allows for colour shifts
 * from JPEG compression. Other test classes reuse these helpers.
 */
package com.cynelia.primo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {

    static Bitmap photo(int width, int height, int color) {
        // A new ARGB_8888 bitmap filled with one opaque colour, so pixel checks have a known
        // value.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The result screen, with the images that the select screen hands over through PrimoApplication. */
    static <T extends Activity> T open(Class<T> screen, Bitmap origin, Bitmap executed) {
        // The images have to be in place before setup, since the screen reads them when it is
        // created.
        PrimoApplication app = (PrimoApplication) RuntimeEnvironment.getApplication();
        app.setOriginPrikura(origin);
        app.setExecutedPrikura(executed);
        return Robolectric.buildActivity(screen).setup().get();
    }

    static void touch(View view, int action) {
        // The event goes through dispatchTouchEvent at point (1, 1) with the current time, so the
        // button's touch handling runs, unlike a click.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Taps the button and picks the item of the context menu it opens. */
    static void choose(View button, String item) {
        // The click opens a list dialog, and the latest dialog is taken to be that menu.
        button.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their text, and the first match is clicked.
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void successScreenShowsResultComparesAndRetries() {
        Bitmap origin = photo(150, 100, Color.RED);
        Bitmap executed = photo(150, 100, Color.BLUE);
        SubActivity activity = open(SubActivity.class, origin, executed);
        ImageView result = activity.findViewById(R.id.successView);
        // assertSame shows the exact Bitmap object handed over is the one displayed.
        assertSame(executed, ((BitmapDrawable) result.getDrawable()).getBitmap());
        // A wide photo (1.5) on the 320 px screen: 320 x (20 + 300 / 1.5), the photo 300 x 200.
        assertEquals(220, activity.findViewById(R.id.waku).getLayoutParams().height);
        // The photo area is 300 x 200.
        assertEquals(200, result.getLayoutParams().height);
        SelectActivityTest.assertWhollyOnScreen(activity.findViewById(R.id.compareButton), activity.findViewById(R.id.retryButton),
                activity.findViewById(R.id.saveButton), activity.findViewById(R.id.shareButton));

        View compare = activity.findViewById(R.id.compareButton);
        View root = activity.findViewById(R.id.rootView);
        // While held down, the original is shown on a black background, and releasing brings back
        // the result on white.
        touch(compare, MotionEvent.ACTION_DOWN);
        assertSame(origin, ((BitmapDrawable) result.getDrawable()).getBitmap());
        assertEquals(R.drawable.background_black, shadowOf(root.getBackground()).getCreatedFromResId());
        touch(compare, MotionEvent.ACTION_UP);
        assertSame(executed, ((BitmapDrawable) result.getDrawable()).getBitmap());
        assertEquals(R.drawable.background_white, shadowOf(root.getBackground()).getCreatedFromResId());

        View retry = activity.findViewById(R.id.retryButton);
        touch(retry, MotionEvent.ACTION_DOWN);
        // Pressing down alone does not leave the screen, but releasing does.
        assertFalse(activity.isFinishing());
        touch(retry, MotionEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveResultImageWritesJpegOrSaysItCannot() {
        SubActivity activity = open(SubActivity.class, photo(90, 120, Color.RED), photo(90, 120, Color.BLUE));
        // The save needs storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(activity.findViewById(R.id.saveButton), "画像を保存");
        assertEquals("画像を保存しました。", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Primo").listFiles();
        // Exactly one file in the Primo folder, so the folder started empty in this test.
        assertEquals(1, saved.length);
        // "Primo", then digit groups of 4, 2, 2 and 6 separated by dashes, then ".jpg".
        assertTrue(saved[0].getName(), saved[0].getName().matches("Primo\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.jpg"));
        // The saved result keeps the processed image's 90 px width.
        assertEquals(90, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The saved path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));

        // With storage removed, the same menu choice shows the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity.findViewById(R.id.saveButton), "画像を保存");
        assertEquals("画像を保存できませんでした。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveComparisonImageHoldsBothPhotosUnderTheirLabels() {
        SubActivity activity = open(SubActivity.class, photo(90, 120, Color.RED), photo(90, 120, Color.BLUE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(activity.findViewById(R.id.saveButton), "比較画像を保存");
        assertEquals("画像を保存しました。", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Primo").listFiles();
        Bitmap comparison = BitmapFactory.decodeFile(saved[0].getPath());
        // A tall photo: twice as wide, 11/9 as high (120 * 11 / 9 = 146), the label over the top 26 rows.
        assertEquals(180, comparison.getWidth());
        // 120 x 11 / 9 is 146.67, kept as 146.
        assertEquals(146, comparison.getHeight());
        // (45, 90) is the middle of the left half below the label, and (135, 90) is the middle of
        // the right half.
        assertColor(Color.RED, comparison.getPixel(45, 90));
        assertColor(Color.BLUE, comparison.getPixel(135, 90));
        // Point (5, 5) lies in the left label band.
        assertColor(0xFF607D8B, comparison.getPixel(5, 5)); // primo_export_before's ground
        assertColor(0xFFE91E63, comparison.getPixel(95, 5)); // primo_export_after's ground
    }

    static void assertColor(int expected, int actual) {
        // The difference is summed over the red, green and blue channels, and alpha is ignored.
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // A distance under 60 absorbs JPEG colour shifts, and the message shows both colours in
        // hex.
        assertTrue(String.format("expected %08x, was %08x", expected, actual), distance < 60);
    }

    @Test
    public void failureScreenShowsOriginalAndRetries() {
        Bitmap origin = photo(150, 100, Color.RED);
        // The failure screen gets no processed image.
        SubActivity_false activity = open(SubActivity_false.class, origin, null);
        assertSame(origin, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.failureView)).getDrawable()).getBitmap());
        // The frame and photo sizes match the success screen's for the same 150 x 100 photo.
        assertEquals(220, activity.findViewById(R.id.waku).getLayoutParams().height);
        assertEquals(200, activity.findViewById(R.id.failureView).getLayoutParams().height);
        // Retry finishes the screen with a plain click.
        activity.findViewById(R.id.retry).performClick();
        assertTrue(activity.isFinishing());
    }
}
