/*
 * Posts an image with a user comment to a social platform, and runs as an AsyncTask whose String
 * argument is that comment. share(File) stores the image file, then either starts the subclass's
 * authorization or shows the post dialog. The dialog's post button calls doPublish directly on the
 * UI thread when mIsAsyncSupport is set; otherwise it runs execute, so doInBackground calls
 * doPublish on a worker thread. Any failure ends in the same toast, which onPostExecute shows with
 * the platform name. Runnables passed to publishProgress run on the UI thread through
 * onProgressUpdate.
 */
package com.cynelia.primo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.security.cert.CertificateException;

/**
 * ソーシャル投稿ヘルパー
 *
 */
public abstract class SocialShareable extends AsyncTask<String, Runnable, Boolean> {

    /**
     * Host activity; it supplies the authView lookup, the dialog's layout inflater and the toast
     * context.
     */
    protected Activity mActivity;

    /**
     * Image previewed in the dialog; showDialog throws while it is null.
     */
    protected Bitmap mImage;

    protected WebView mAuthView;

    /**
     * Not assigned in this class; it is concatenated as is into the toast and log text.
     */
    protected String mPlatform;

    /**
     * Set by share() and passed to doPublish; it stays null when share is called with null.
     */
    protected File mImageFile;

    /**
     * When true, doPublish runs on the UI thread from the dialog and this task is never executed,
     * so no result toast appears unless doPublish throws.
     */
    protected boolean mIsAsyncSupport = false;

    public SocialShareable(Activity activity, Bitmap image) {
        mActivity = activity;
        mImage = image;
        mAuthView = (WebView) mActivity.findViewById(R.id.authView);
    }

    public void setImage(Bitmap image) {
        mImage = image;
    }

    /**
     * 投稿ダイアログを表示
     */
    public void showDialog() {
        if (mImage == null) {
            throw new IllegalArgumentException("have to set comparable image");
        }
        View view = mActivity.getLayoutInflater().inflate(R.layout.share_dialog, null);
        ImageView shareImageView = (ImageView) view.findViewById(R.id.shareImageView);
        shareImageView.setImageBitmap(mImage);
        final EditText commentEdit = (EditText) view.findViewById(R.id.commentEdit);
        // Prefills the comment field with a hashtag that the user can edit before posting.
        commentEdit.setText(" #プリモ");
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setPositiveButton("投稿", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = commentEdit.getText().toString();
                try {
                    if (mIsAsyncSupport) {
                        doPublish(text, mImageFile);
                    } else {
                        // An AsyncTask instance runs only once, so a second call on this instance
                        // throws IllegalStateException and ends in the catch below.
                        execute(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Called directly on the UI thread to show the same failure toast as a failed
                    // background post.
                    onPostExecute(false);
                }
            }
        });
        alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alert.setView(view);
        alert.show();
    }

    //----------------------------- AsyncTask

    @Override
    protected Boolean doInBackground(String... strings) {
        // With no comment argument there is nothing to post, and the task reports failure.
        if (strings.length < 1) {
            return false;
        }
        try {
            // Any exception from doPublish becomes a false result instead of reaching the task
            // framework.
            doPublish(strings[0], mImageFile);
        } catch (Exception e) {
            PLog.e(mPlatform + " Post Error: %s", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        Toast toast;
        if (isSuccess) {
            toast = Toast.makeText(mActivity.getApplicationContext(), mPlatform + "に投稿しました。", Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(mActivity.getApplicationContext(), mPlatform + "シェアに失敗しました。", Toast.LENGTH_LONG);
        }
        toast.show();
    }

    @Override
    protected void onProgressUpdate(Runnable... progress) {
        // Runs each Runnable given to publishProgress in order, on the UI thread.
        for (Runnable run: progress) {
            run.run();
        }
    }

    //----------------------------- execution

    /**
     * 画像をシェア
     * 認証が必要なら認証処理、不要なら投稿ダイアログを表示する
     * @param comparableFile
     */
    void share(File comparableFile) {
        try {
            mImageFile = comparableFile;
            // When not authorized, this call only starts authorization and does not open the
            // dialog.
            if (! doIsAuthorized()) {
                PLog.i("authorization...");
                doAuthorize();
            } else {
                PLog.i("platform authorized");
                showDialog();
            }
        } catch (Exception e) {
            PLog.e("Error: %s", e.getMessage());
            e.printStackTrace();

            // Errors from the authorization check or from doAuthorize, such as a
            // CertificateException, end in the failure toast.
            onPostExecute(false);
        }
    }

    abstract boolean doIsAuthorized();

    /**
     * Performs the post itself; from doInBackground it runs off the UI thread, and when
     * mIsAsyncSupport is set it runs on the UI thread.
     */
    abstract void doPublish(String text, File imageFile) throws Exception;

    abstract void doAuthorize() throws CertificateException;
}
