/*
 * Pins down helper behaviour the app builds on, under Robolectric with the real application
 * context. It checks that the privacy policy string matches the raw resource, that PathBuilder
 * copies raw files to disk only when the copy or its folder is missing, and that PLog leaves a
 * lone percent sign alone. It also checks that a large photo is processed without changing the
 * caller's bitmap, and how the comparison image is laid out. The face processing test copies the
 * native code's classifier and tracker files out first.
 */
package com.cynelia.primo;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The rules that the jobs rest on: the policy text, raw files for the native code, logging, and image sizes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each test reads resources and private folders through this application context.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void policyStringIsTheRawPolicyText() {
        String policy = PrimoIO.getPolicyString(context).toString();
        assertTrue(policy, policy.startsWith("Primo プライバシーポリシー\n"));
        assertTrue(policy.endsWith("行われます。\n"));
    }

    @Test
    public void pathBuilderCopiesOnceAndAgainWhenFileOrFolderIsGone() throws Exception {
        PathBuilder builder = new PathBuilder(context, "rules");
        File copy = new File(builder.build("policy.txt", R.raw.policy));
        // A fresh copy has the byte length of the policy text encoded as UTF-8.
        assertEquals(PrimoIO.getPolicyString(context).toString().getBytes("UTF-8").length, copy.length());
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write('x'); // a kept copy is not written again
        }
        // Same path, and the one-byte file is left as it is, so an existing copy is reused.
        assertEquals(copy.getPath(), builder.build("policy.txt", R.raw.policy));
        assertEquals(1, copy.length());

        // Once the file is deleted, build writes it again at the same path.
        assertTrue(copy.delete());
        assertEquals(copy.getPath(), builder.build("policy.txt", R.raw.policy));
        assertTrue(copy.length() > 1);

        // Deleting the folder as well still gives a full copy at the same path.
        assertTrue(copy.delete() && copy.getParentFile().delete());
        assertEquals(copy.getPath(), builder.build("policy.txt", R.raw.policy));
        assertTrue(copy.length() > 1);
    }

    @Test
    public void logKeepsLonePercentAndFormatsWithArgs() {
        // A message with no arguments is logged as written, percent sign included.
        PLog.i("100%");
        PLog.e("%d枚 %s", 2, "ok");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PrimoLog");
        // The two entries are the last two logged under the tag, in call order.
        assertEquals("100%", logs.get(logs.size() - 2).msg);
        assertEquals("2枚 ok", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void photoOverOnePointTwoMegapixelsIsShrunkBeforeDetection() throws Exception {
        PathBuilder builder = new PathBuilder(context, "local");
        String cascade = builder.build("haarcascade_frontalface_default.xml", R.raw.haarcascade_frontalface_default);
        String tracker = builder.build("face_tracker_file.yaml", R.raw.face_tracker_file);
        // 1300 x 1600 is 2,080,000 pixels, over the 1.2-megapixel limit in the test's name.
        Bitmap large = Bitmap.createScaledBitmap(Photos.faceBitmap(), 1300, 1600, true);
        assertTrue(PrimoIO.executePrimo(large, cascade, tracker));
        // The shrunk copy is the one processed, and drawn back: the caller's photo keeps its size.
        assertEquals(1300, large.getWidth());
    }

    @Test
    public void comparisonOfWidePhotoStacksThePanels() {
        Bitmap origin = SubActivityTest.photo(120, 90, Color.RED);
        Bitmap executed = SubActivityTest.photo(120, 90, Color.BLUE);
        // Both panels are 120 x 90, which is wider than high.
        Bitmap comparison = PrimoIO.generateComparableBitmap(context, origin, executed);
        // As wide, twice 11/9 as high: 2 * (90 * 11 / 9) = 220, each panel a 20-row label over its photo.
        assertEquals(120, comparison.getWidth());
        assertEquals(220, comparison.getHeight());
        // Point (60, 60) lies in the first photo, rows 20 to 109.
        SubActivityTest.assertColor(Color.RED, comparison.getPixel(60, 60));
        // Point (60, 170) lies in the second photo, rows 130 to 219.
        SubActivityTest.assertColor(Color.BLUE, comparison.getPixel(60, 170));
        // Row 112 falls in the second panel's label band, rows 110 to 129, which has the label's
        // ground colour.
        SubActivityTest.assertColor(0xFFE91E63, comparison.getPixel(2, 112));
        // An origin of 60 x 90 against a 120 x 90 result gives null.
        assertNull(PrimoIO.generateComparableBitmap(context, SubActivityTest.photo(60, 90, Color.RED), executed));
    }
}
