package com.cynelia.primo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** Test photos, and the picker's answer as the gallery gives it. */
class Photos {

    /** The face photo shipped with the tests (a downscaled crop of a public-domain portrait). */
    static File face() throws IOException {
        File file = File.createTempFile("face", ".jpg");
        try (InputStream in = Photos.class.getResourceAsStream("/photos/face.jpg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    static Bitmap faceBitmap() throws IOException {
        return BitmapFactory.decodeFile(face().getPath());
    }

    /** A plain one-colour photo, with no face in it. */
    static File plain(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("plain", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the photo, and answers the gallery's ACTION_PICK with the file. */
    static void pick(SelectActivity activity, File photo) {
        activity.findViewById(R.id.selectPhoto).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
