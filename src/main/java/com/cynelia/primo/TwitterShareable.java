/*
 * Sets up one twitter4j client with the app's consumer key and, when both halves of a saved token
 * pair are present, the user's access token. If there is no saved token, doAuthorize runs a
 * two-step web sign-in on worker threads. A request token is fetched first, and its authorization
 * page is loaded in mAuthView. The callback's verifier is then traded for an access token, which
 * is saved, and showDialog runs on the UI thread. Either failure is logged and ends with
 * onPostExecute(false) on the UI thread.
 */
package com.cynelia.primo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Shares the image on Twitter through twitter4j. It signs in with OAuth 1.0a in mAuthView, keeps
 * the access token in SharedPreferences, and posts the text with the image file.
 */
public class TwitterShareable extends SocialShareable {

	// Twitter redirects here after sign-in. The WebView never loads it: its client catches it.
	private static final String CALLBACK_URL = "primo://twitter-callback";

	/**
	 * The token pair lives in its own private preferences file under these two keys.
	 */
	private static final String PREFS_NAME = "twitter";
	private static final String KEY_TOKEN = "accessToken";
	private static final String KEY_TOKEN_SECRET = "accessTokenSecret";

	private Twitter mTwitter;
	/**
	 * Written by the request-token thread before the sign-in page loads, and read by the
	 * callback's thread, which pairs it with the verifier.
	 */
	private RequestToken mRequestToken;
	private SharedPreferences mPrefs;

	public TwitterShareable(Activity activity, Bitmap image) {
		super(activity, image);
		mPlatform = "Twitter";
		mPrefs = mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(mActivity.getString(R.string.twitterConsumerKey),
				mActivity.getString(R.string.twitterConsumerSecret));
		// Restoring only when both keys exist means the AccessToken is never built from a missing
		// value.
		if (doIsAuthorized()) {
			mTwitter.setOAuthAccessToken(new AccessToken(mPrefs.getString(KEY_TOKEN, null),
					mPrefs.getString(KEY_TOKEN_SECRET, null)));
		}
	}

	@Override
	boolean doIsAuthorized() {
		// A pair with only one of its keys counts as signed out.
		return mPrefs.contains(KEY_TOKEN) && mPrefs.contains(KEY_TOKEN_SECRET);
	}

	@Override
	void doAuthorize() {
		// The client is installed before the page is loaded below, so the first redirect to the
		// callback is already caught.
		mAuthView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other URL, such as Twitter's own sign-in pages, is left for the WebView to
				// load.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				mAuthView.setVisibility(View.GONE);
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// Network calls may not run on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// This exchange needs the same request token whose authorization page
							// the user just answered.
							AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
							// With apply the in-memory preferences change at once, so
							// doIsAuthorized is true from here even while the write to disk is
							// pending.
							mPrefs.edit().putString(KEY_TOKEN, token.getToken())
									.putString(KEY_TOKEN_SECRET, token.getTokenSecret()).apply();
						} catch (Exception e) {
							// The return keeps showDialog from running after a failed exchange.
							fail(e);
							return;
						}
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialog();
							}
						});
					}
				}).start();
				return true;
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// This is a network call, so it runs on this thread rather than the UI thread.
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (Exception e) {
					fail(e);
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAuthView.setVisibility(View.VISIBLE);
						// The WebView is touched only on the UI thread, so the URL is loaded
						// there.
						mAuthView.loadUrl(mRequestToken.getAuthorizationURL());
					}
				});
			}
		}).start();
	}

	@Override
	void doPublish(String text, File imageFile) throws Exception {
		// The post goes out under whatever access token the constructor or the sign-in put on
		// mTwitter, and any error is thrown to the caller.
		StatusUpdate update = new StatusUpdate(text);
		update.media(imageFile);
		mTwitter.updateStatus(update);
	}

	private void fail(Exception e) {
		// The exception's message fills the %s, for example "Twitter Auth Error: timeout".
		PLog.e(mPlatform + " Auth Error: %s", e.getMessage());
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both callers run on worker threads, so the failure result is handed back on the
				// UI thread.
				onPostExecute(false);
			}
		});
	}
}
