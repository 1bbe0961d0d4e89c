/*
 * Runs the photo selection screen end to end under Robolectric, starting it from the manifest's
 * launcher entry. It checks the placeholder and the dimmed Start button, and how the frame is
 * sized for a picked photo. It also checks the runs that lead to the success or failure screen,
 * and cancelling inside the cancel window. The shared runPrimo helper advances the main looper 1
 * ms at a time while the image processor works on its own thread in real time. It stops once a
 * next screen is started or, if asked, once the cancel window shows. The tests count threads named
 * "PrimoProcessor" to see how many runs started and whether they ended.
 */
package com.cynelia.primo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

    /** The launcher that the manifest declares, started as the phone starts it. */
    static SelectActivity launch() throws Exception {
        // Only launcher activities of this app's own package are matched.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher is expected, and it must be a SelectActivity.
        assertEquals(1, launchers.size());
        Class<?> activity = Class.forName(launchers.get(0).activityInfo.name);
        // setup runs the activity through create, start, resume and visible.
        return (SelectActivity) Robolectric.buildActivity(activity.asSubclass(SelectActivity.class), main).setup().get();
    }

    /** Each button shows whole on the screen: its visible part has its art's full width and height, neither cut nor squeezed. */
    static void assertWhollyOnScreen(View... buttons) {
        for (View button : buttons) {
            Rect visible = new Rect();
            // getGlobalVisibleRect is false when no part of the button is on screen.
            assertTrue(button.getGlobalVisibleRect(visible));
            // A visible part narrower or shorter than the background art means the button is cut
            // or squeezed.
            assertEquals(button.getBackground().getIntrinsicWidth(), visible.width());
            assertEquals(button.getBackground().getIntrinsicHeight(), visible.height());
        }
    }

    @Test
    public void startOpensSelectScreenWithPlaceholderAndDimmedStart() throws Exception {
        SelectActivity activity = launch();
        assertTrue(activity.getApplication() instanceof PrimoApplication);
        ImageView photo = activity.findViewById(R.id.selectPhoto);
        assertEquals(R.drawable.select_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // Start is half transparent until a photo is ready.
        assertEquals(0.5f, activity.findViewById(R.id.execPrimo).getAlpha(), 0f);
        assertWhollyOnScreen(activity.findViewById(R.id.selectButton), activity.findViewById(R.id.execPrimo));
        System.out.println("Primo is up: " + activity.getClass().getSimpleName() + " in "
                + activity.getApplication().getClass().getSimpleName() + ", photo " + photo.getDrawable().getIntrinsicWidth()
                + "x" + photo.getDrawable().getIntrinsicHeight() + ", Start dimmed");
    }

    @Test
    public void startWithoutPhotoAsksForOne() throws Exception {
        SelectActivity activity = launch();
        activity.findViewById(R.id.execPrimo).performClick();
        // The toast asks for a photo.
        assertEquals("画像を選択してください。", ShadowToast.getTextOfLatestToast());
        Photos.idle(10000);
        // Even after ten seconds of looper time, no screen has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void optionsMenuInflates() throws Exception {
        Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        // The menu is inflated and shown, but it has no items.
        assertTrue(launch().onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }

    @Test
    public void pickingPhotosSizesTheFrameAndReadiesStart() throws Exception {
        SelectActivity activity = launch();
        // The frame is sized to the picked photo, with the screen's 320 px width as the limit.
        View frame = activity.findViewById(R.id.waku);
        // A wide photo (1.5) on the 320 px screen: 320 x (20 + 300 / 1.5).
        Photos.pick(activity, Photos.plain(150, 100, Color.GRAY));
        assertEquals(150, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.selectPhoto)).getDrawable()).getBitmap().getWidth());
        assertEquals(320, frame.getLayoutParams().width);
        assertEquals(220, frame.getLayoutParams().height);
        // The kira view shows right after picking, and Start stays dimmed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kira).getVisibility());
        assertEquals(0.5f, activity.findViewById(R.id.execPrimo).getAlpha(), 0f);

        // Two seconds later the sparkle has ended, Start is fully opaque and lig1 shows.
        Photos.idle(2000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.kira).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.setAnime).getVisibility());
        assertEquals(1f, activity.findViewById(R.id.execPrimo).getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lig1).getVisibility());

        // A tall photo (130 x 160): height 320 / 0.9412, width 20 + (320 / 0.9412 - 20) * 0.8125.
        Photos.pick(activity, Photos.face());
        // 320 / 0.9412 is about 339.98, kept as 339, and 20 + 319 x 0.8125 is about 279.2, kept as
        // 279.
        assertEquals(279, frame.getLayoutParams().width);
        assertEquals(339, frame.getLayoutParams().height);
    }

    /** The processor's threads alive now, less the given ones. */
    static long processorThreadsBut(Set<Thread> others) {
        // Threads in the snapshot are left out, so processor threads left over from earlier tests
        // don't count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("PrimoProcessor") && !others.contains(t)).count();
    }

    /** Picks the photo, waits for Start to be ready, presses it (twice) and runs the screen until it leaves or offers to cancel. */
    static Intent runPrimo(SelectActivity activity, File photo, boolean stopAtCancelWindow) throws Exception {
        Photos.pick(activity, photo);
        // This waits for the two-second pick animation, after which Start accepts a tap.
        Photos.idle(2000);
        activity.findViewById(R.id.execPrimo).performClick();
        activity.findViewById(R.id.execPrimo).performClick(); // ignored: the start animation runs
        // At most 60000 looper milliseconds are tried. The 5 ms sleep every 50 steps adds up to
        // about 6 s of real time, giving the processor thread time to finish.
        for (int i = 0; i < 60000; i++) {
            Photos.idle(1);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // When stopping at the cancel window, null comes back because no screen has been
            // started.
            if (next != null || (stopAtCancelWindow && activity.findViewById(R.id.chnow).getVisibility() == View.VISIBLE)) {
                return next;
            }
            if (i % 50 == 0) {
                Thread.sleep(5); // the processor works on its own thread, in real time
            }
        }
        // Reaching this means neither a next screen nor the cancel window appeared.
        throw new AssertionError("Primo did not finish");
    }

    @Test
    public void runPrimoOnFaceOpensSuccessScreen() throws Exception {
        SelectActivity activity = launch();
        // The snapshot is taken before this run starts.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        Intent next = runPrimo(activity, Photos.face(), false);
        assertEquals(SubActivity.class.getName(), next.getComponent().getClassName());
        TwitterShareTest.await(() -> processorThreadsBut(others) == 0); // the run's thread ends with it
        PrimoApplication app = (PrimoApplication) activity.getApplication();
        // Both stored images keep the 130 x 160 size of the face photo.
        assertEquals(130, app.getOriginPrikura().getWidth());
        assertEquals(160, app.getExecutedPrikura().getHeight());
    }

    @Test
    public void runPrimoWithoutFaceOpensFailureScreen() throws Exception {
        SelectActivity activity = launch();
        Intent next = runPrimo(activity, Photos.plain(120, 160, Color.LTGRAY), false);
        assertEquals(SubActivity_false.class.getName(), next.getComponent().getClassName());
        // The original photo is stored even when no face is found.
        assertNotNull(((PrimoApplication) activity.getApplication()).getOriginPrikura());

        // A classifier file that can't be copied fails the run at once, not after the cancel window's 30 s.
        File cascade = new File(activity.getDir("local", 0), "haarcascade_frontalface_default.xml");
        // The file is replaced by a folder of the same name.
        assertTrue(cascade.delete() && cascade.mkdir());
        long started = SystemClock.uptimeMillis();
        next = runPrimo(launch(), Photos.face(), false);
        assertEquals(SubActivity_false.class.getName(), next.getComponent().getClassName());
        // 15 s is half of the 30 s cancel window.
        assertTrue(SystemClock.uptimeMillis() - started < 15000);
    }

    @Test
    public void tapInCancelWindowCancelsAndResets() throws Exception {
        SelectActivity activity = launch();
        // The processor is held in its last log line ("done primo"), so it is still busy when the window opens.
        CountDownLatch release = new CountDownLatch(1);
        // Every byte the processor thread logs blocks until the latch opens, and an interrupt ends
        // the wait with the thread's flag set again.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                if (Thread.currentThread().getName().equals("PrimoProcessor")) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        // The snapshot excludes threads already alive, so the count below sees only this run.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        try {
            assertNull(runPrimo(activity, Photos.plain(120, 160, Color.LTGRAY), true));
            assertEquals(1, processorThreadsBut(others)); // one run, though Start was tapped twice
        } finally {
            release.countDown();
            ShadowLog.stream = null;
        }
        // A touch released anywhere during the window cancels the run and is consumed.
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.chnow).getVisibility());
        ImageView photo = activity.findViewById(R.id.selectPhoto);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The placeholder is back, and Start is dimmed again.
        assertEquals(R.drawable.select_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertEquals(0.5f, activity.findViewById(R.id.execPrimo).getAlpha(), 0f);
        Photos.idle(60000);
        // A minute later the cancelled run has still opened no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.execPrimo).performClick();
        // The photo was cleared, so Start asks for one again.
        assertEquals("画像を選択してください。", ShadowToast.getTextOfLatestToast());
    }
}
