/*
 * Runs a Facebook photo share through the SDK's active session. doAuthorize opens the session for
 * read with basic_info, and state changes come back through mFacebookCallback into
 * onSessionStateChanged, which requests publish_actions when it is missing and calls showDialog
 * after the token update that follows that request. doPublish posts the bitmap and title to
 * me/photos asynchronously and reports the outcome through onPostExecute. The flags mIsActiveShare
 * and mIsReauthorized carry the share's progress between these callbacks.
 */
package com.cynelia.primo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookShareable extends SocialShareable {

	/**
	 * Forwards every session state change to onSessionStateChanged; it is registered on the
	 * read-open request in doAuthorize.
	 */
	public Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception e) {
			onSessionStateChanged(session, state, e);
		}

	};

	/**
	 * Set once publish permission has been requested; an OPENED_TOKEN_UPDATED state leads to
	 * showDialog only while this is set, and that branch clears it.
	 */
	private boolean mIsReauthorized = false;
	private boolean mIsActiveShare = false; // シェア操作中のみセッション状態の変化を処理する

	/**
	 * Builds a fresh session and makes it the active one, so each later Session.getActiveSession
	 * call in this class returns it.
	 */
	public FacebookShareable(Activity activity, Bitmap image) {
		super(activity, image);
		Session session = new Session.Builder(mActivity).build();
		Session.setActiveSession(session);
		mPlatform = "Facebook";
		mIsAsyncSupport = true;
	}

	public Session.StatusCallback getFBCallback() {
		return mFacebookCallback;
	}

	@Override
	void doAuthorize() throws CertificateException {
		// Set before any request so that the session callbacks this share causes are acted on;
		// only the post's completion callback clears it.
		mIsActiveShare = true;
		try {

			Session session = Session.getActiveSession();

			List<String> PERMISSIONS = Arrays.asList("basic_info");
			if (!isSubsetOf(PERMISSIONS, session.getPermissions())) {

				Session.OpenRequest rq = new Session.OpenRequest(mActivity)
						.setCallback(mFacebookCallback);
				rq.setPermissions(PERMISSIONS);
				session.openForRead(rq);

			} else {
				getPublishPermission();
			}

		} catch (Exception e) {
			e.printStackTrace();
			PLog.e("authorize error: %s", e.getMessage());
		}
	}

	@Override
	boolean doIsAuthorized() {

		Session session = Session.getActiveSession();
		List<String> permissions = session.getPermissions();

		List<String> PUB_PERMISSIONS = Arrays.asList("publish_actions");

		return isSubsetOf(PUB_PERMISSIONS, permissions);
	}

	@Override
	void doPublish(String title, File file) throws Exception {

		PLog.i("FB publishing...");

		// Without publish_actions nothing is posted here; the permission request goes out instead,
		// and the resulting token update calls showDialog rather than posting.
		if (!doIsAuthorized()) {
			this.getPublishPermission();
		} else {
			postToFeed(title);
		}
	}

	private void getPublishPermission() {

		Session session = Session.getActiveSession();

		List<String> PUB_PERMISSIONS = Arrays.asList("publish_actions");
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
				mActivity, PUB_PERMISSIONS);

		session.requestNewPublishPermissions(newPermissionsRequest);
		mIsReauthorized = true;
	}

	private void postToFeed(String title) {

		Session session = Session.getActiveSession();

		Bundle params = new Bundle();
		params.putParcelable("picture", mImage);
		params.putString("message", title);
		Request request = new Request(session, "me/photos", params,
				HttpMethod.POST, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						// A failed request (no network, a rejected post) carries an error.
						if (response.getError() == null) {
							showSuccessToastHelper();
						} else {
							onPostExecute(false);
						}

						// Cleared after either outcome, so session changes that arrive before the
						// next doAuthorize are only logged.
						mIsActiveShare = false;
					}
				});
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	private void showSuccessToastHelper() {
		this.onPostExecute(true);
	}

	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {

		if (exception != null) {
			exception.printStackTrace();
			PLog.i("FB Exception: %s", exception.getMessage());

		} else if (session.isOpened() && mIsActiveShare) {

			// login success
			PLog.i("FBLogged in...");

			// An open session that still lacks publish_actions triggers the publish request; the
			// later token update, with mIsReauthorized set, takes the second branch.
			if (!doIsAuthorized()) {
				this.getPublishPermission();
			} else if (mIsReauthorized
					&& state == SessionState.OPENED_TOKEN_UPDATED) {
				mIsReauthorized = false;
				showDialog();
			}

		} else if (session.isClosed()) {

			// logged out
			PLog.i("FBLogged out...");

		} else {
			PLog.i("FB ??");
		}
	}

	/**
	 * Returns true when every element of subset is in superset, so an empty subset always counts
	 * as contained.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string))
				return false;
		}
		return true;
	}
}
