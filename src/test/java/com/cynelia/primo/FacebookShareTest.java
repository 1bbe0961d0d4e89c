/*
 * Drives the result screen's Facebook share under Robolectric with every https request captured in
 * memory. Sign-in is replaced by opening an SDK session from a made-up token with chosen
 * permissions. The tests then check either that the SDK's login screen is started or that a photo
 * post reaches the Graph photos endpoint. The tests share static state: the bytes sent, the last
 * target URL and the canned reply. After each test the session is closed so that the next test
 * starts signed out.
 */
package com.cynelia.primo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Date;

/** Facebook sharing through the SDK. Facebook can't be reached: the SDK's own API stands in for its sign-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /**
     * This buffer is never reset, so it gathers the body of every request in the JVM, and the
     * checks use contains rather than equals.
     */
    static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();
    /**
     * Holds the URL of the last connection whose body was written.
     */
    static String sentTo;
    /**
     * When this is null, every reply read fails with an IOException, which is how a failed upload
     * is produced.
     */
    static String answer;

    static {
        // What the SDK sends over https is kept here; the answer is Graph's if set, else it fails.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                // The JDK allows only one stream handler factory per JVM, so this connection is
                // built in a static block. Returning null for protocols other than https leaves
                // them on the default handlers.
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        sentTo = url.toString();
                        return SENT;
                    }

                    @Override
                    public int getResponseCode() {
                        // The status is always 200, so failure comes only from the reply stream
                        // below.
                        return 200;
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        if (answer == null) {
                            throw new IOException("Facebook can't be reached here");
                        }
                        return new ByteArrayInputStream(answer.getBytes("UTF-8"));
                    }
                };
            }
        });
    }

    SubActivity activity;

    /**
     * A tall 90 x 120 pair is handed to the success screen before each test.
     */
    @Before
    public void openSuccessScreen() {
        activity = SubActivityTest.open(SubActivity.class, SubActivityTest.photo(90, 120, Color.RED),
                SubActivityTest.photo(90, 120, Color.BLUE));
    }

    @After
    public void signOut() {
        // The SDK keeps the token for the next session: each test starts signed out.
        Session.getActiveSession().closeAndClearTokenInformation();
    }

    /** Stands in for the sign-in: an opened session with these permissions becomes the active one. */
    void signIn(String... permissions) {
        // The token is valid for an hour from now (3600000 ms) and was refreshed just now. It has
        // the listed permissions and no status callback.
        Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("token",
                new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.TEST_USER, Arrays.asList(permissions)), null);
        // A session that fails to open makes the test fail here rather than later in the share
        // flow.
        assertTrue(Session.getActiveSession().isOpened());
    }

    void assertLoginStarted() {
        // The next activity started for a result must be the SDK's LoginActivity.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void withoutSessionOpensItForReadThroughLogin() {
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Facebook");
        assertLoginStarted();
    }

    @Test
    public void withPublishPermissionPostsPhotoToMePhotos() throws Exception {
        // With publish_actions already granted, choosing Facebook goes straight to the post
        // dialog.
        signIn("basic_info", "publish_actions");
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Facebook");
        AlertDialog dialog = TwitterShareTest.postDialog();
        ImageView image = dialog.findViewById(R.id.shareImageView);
        // 180 is twice the 90-pixel width, matching the side-by-side comparison image that tall
        // photos get.
        assertEquals(180, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The canned Graph reply is set before posting so that the upload succeeds.
        answer = "{\"id\":\"1\"}";
        TwitterShareTest.post(dialog, "Facebookに投稿しました。");
        assertTrue(sentTo, sentTo.startsWith("https://graph.facebook.com/") && sentTo.contains("/me/photos"));
        String body = SENT.toString("ISO-8859-1");
        assertTrue(body.contains("name=\"picture\"") && body.contains("\u0089PNG"));
        // The same bytes are decoded as UTF-8 to find the Japanese hashtag in the message part.
        assertTrue(body.contains("name=\"message\"") && SENT.toString("UTF-8").contains(" #プリモ"));

        // With answer cleared, reading the reply throws, so the second post fails.
        answer = null; // an upload that fails says so
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Facebook");
        TwitterShareTest.post(TwitterShareTest.postDialog(), "Facebookシェアに失敗しました。");
    }

    @Test
    public void withoutPublishPermissionAsksForItFirst() {
        // This session holds read permission only.
        signIn("basic_info");
        SubActivityTest.choose(activity.findViewById(R.id.shareButton), "Facebook");
        assertLoginStarted();
        // The latest dialog has no comment field, so the post dialog was never opened.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.commentEdit));
    }
}
