package com.cynelia.primo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Twitter sharing against the stand-in server of stubs/twitter, started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {

    static final File POSTS;

    static {
        try {
            POSTS = Files.createTempDirectory("tweets").toFile();
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/twitter/TwitterStandIn.java", String.valueOf(port), POSTS.getPath()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
            assertTrue(line, line.contains("listening"));
            String base = "http://127.0.0.1:" + port + "/";
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    SubActivity activity;

    @Before
    public void openSuccessScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = SubActivityTest.open(SubActivity.class, SubActivityTest.photo(90, 120, Color.RED),
                SubActivityTest.photo(90, 120, Color.BLUE));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The post dialog once it shows, or fails. */
    static AlertDialog postDialog() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.commentEdit) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void post(AlertDialog dialog, String toast) throws InterruptedException {
        assertEquals(" #プリモ", ((EditText) dialog.findViewById(R.id.commentEdit)).getText().toString());
        int shown = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signsInPostsTextAndComparisonImageThenSharesAgainWithKeptToken() throws Exception {
        // Saving the comparison first builds its bitmap but keeps no file: the share must still save one.
        SubActivityTest.choose(activity.findViewById(R.id.saveButton), "比較画像を保存");
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Twitter");
        WebView authView = activity.findViewById(R.id.authView);
        await(() -> shadowOf(authView).getLastLoadedUrl() != null);
        assertEquals(View.VISIBLE, authView.getVisibility());

        // The test plays the browser: the stand-in approves and redirects to the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(authView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertTrue(shadowOf(authView).getWebViewClient().shouldOverrideUrlLoading(authView, page.getHeaderField("Location")));

        post(postDialog(), "Twitterに投稿しました。");
        assertEquals(View.GONE, authView.getVisibility());
        assertEquals(" #プリモ", new String(Files.readAllBytes(new File(POSTS, "post-1.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(180, BitmapFactory.decodeFile(new File(POSTS, "post-1.jpg").getPath()).getWidth());

        String signIn = shadowOf(authView).getLastLoadedUrl();
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Twitter");
        post(postDialog(), "Twitterに投稿しました。");
        assertEquals(signIn, shadowOf(authView).getLastLoadedUrl());
        assertEquals(View.GONE, authView.getVisibility());
        assertTrue(new File(POSTS, "post-2.jpg").exists());
    }

    @Test
    public void postWithTokenTheServerDidNotIssueFails() throws Exception {
        activity.getSharedPreferences("twitter", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "forged").putString("accessTokenSecret", "forged").apply();
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Twitter");
        post(postDialog(), "Twitterシェアに失敗しました。");
    }
}
