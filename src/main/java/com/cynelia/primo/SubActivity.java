/*
 * Shows the processed result bitmap held by PrimoApplication, and plays a sound and a one-second
 * flash when the screen opens. onCreate reads the original and result bitmaps from the application
 * object, then sizes the frame and image view from the screen width and the image's aspect ratio.
 * It binds compare, retry, save and share buttons; save and share open context menus whose item
 * IDs are dispatched in onContextItemSelected. A comparison bitmap is built on first need and
 * cached for saving and both share paths. Lifecycle and activity-result calls are forwarded to the
 * Facebook helper and session, and onDestroy clears the application's images.
 */
package com.cynelia.primo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amoad.AMoAdView;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class SubActivity extends Activity implements View.OnTouchListener {
    /**
     * Marks that no pointer is tracked; MotionEvent pointer IDs are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;

    private UiLifecycleHelper mUiHelper;

    /**
     * mComparableFile caches the written comparison image and is filled once, by
     * checkBuildShareUri.
     */
    private File mExecutedFile, mComparableFile;

    /**
     * The original and result bitmaps come from the application object; the comparison bitmap is
     * built lazily from both.
     */
    private Bitmap mExecutedPrikura, mOriginPrikura, mComparablePrikura;

    private ImageButton mCompareButton, mSaveButton, mShareButton;

    private ImageView mSuccessView;

    private TwitterShareable mTwitterShare;

    private FacebookShareable mFacebookShare;

    private SoundPool mSoundPool;

    private View flashView;

    /**
     * Pointer ID recorded on ACTION_DOWN in onTouch and matched against the pointer that lifts.
     */
    private int mActiveButtonId = INVALID_POINTER_ID;
    private int screenWidth;

    /**
     * Context menu item IDs, added in onCreateContextMenu and switched on in
     * onContextItemSelected.
     */
    private final static int ACTION_SAVE_NORMAL = 1;

    private final static int ACTION_SAVE_COMPARISON = 2;

    private final static int ACTION_SHARE_TWITTER = 3;

    private final static int ACTION_SHARE_FACEBOOK = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook sharer is created before the helper because the helper needs its callback;
        // it starts with no image, which shareOnFacebook sets later.
        mFacebookShare = new FacebookShareable(SubActivity.this, null);
        mUiHelper = new UiLifecycleHelper(this, mFacebookShare.mFacebookCallback);
        mUiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub);

        mSuccessView = (ImageView) findViewById(R.id.successView);

        mCompareButton = (ImageButton) findViewById(R.id.compareButton);
        bindCompareButtonEvent();

        ImageButton retryButton = (ImageButton) findViewById(R.id.retryButton);
        // This activity's onTouch turns a down and up by the same pointer into callOnClick for
        // retry, save and share.
        retryButton.setOnTouchListener(this);
        bindRetryEvent(retryButton);

        mSaveButton = (ImageButton) findViewById(R.id.saveButton);
        mSaveButton.setOnTouchListener(this);
        // Registering the button and giving it a click listener that opens the menu lets a tap,
        // not only a long press, show the menu.
        registerForContextMenu(mSaveButton);
        bindOpenContextMenuEvent(mSaveButton);

        mShareButton = (ImageButton) findViewById(R.id.shareButton);
        mShareButton.setOnTouchListener(this);
        registerForContextMenu(mShareButton);
        bindOpenContextMenuEvent(mShareButton);

        PrimoApplication application = (PrimoApplication) getApplication();
        mOriginPrikura = application.getOriginPrikura();
        mExecutedPrikura = application.getExecutedPrikura();

        // The image is set before sizing; a null bitmap makes the next block return early, which
        // skips the sound, flash and ad setup.
        mSuccessView.setImageBitmap(mExecutedPrikura);

        // 画像の貼り付け処理
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point s = new Point();
        disp.getSize(s);
        screenWidth = s.x;

        // 型どりサイズの調整処理

        // ここで画像の縦横の取得
        int success_width;
        int success_height;
        try {
            // A null result bitmap throws here and onCreate returns with the remaining setup
            // skipped.
            success_width = mExecutedPrikura.getWidth();
            success_height = mExecutedPrikura.getHeight();
        } catch (Exception e) {
            // 画像が取得できなければ以降の処理は行わない
            return;
        }

        float p;
        // A zero height gets ratio 100, which takes the wide branch below.
        if (success_height != 0) {
            p = (float) success_width / (float) success_height;
        } else {
            p = 100f;
        }

        // 0.9412 is the width/height ratio that splits the two layouts. Wide images fill the
        // screen width, e.g. screenWidth 1080 and p 1.5 give waku 1080 x 726 and an image of 1060
        // x 706 inside 20 px margins.
        if (p > 0.9412) {
            int shutter_height = (int) ((screenWidth - 20.0f) / p + 20.0f);

            LinearLayout.LayoutParams shutterLayoutParams = new LinearLayout.LayoutParams(screenWidth, shutter_height);
            // Both branches push the frame 40 px down and center it by layout gravity.
            shutterLayoutParams.setMargins(0, 40, 0, 0);
            shutterLayoutParams.gravity = Gravity.CENTER;
            findViewById(R.id.waku).setLayoutParams(shutterLayoutParams);

            RelativeLayout.LayoutParams framerLayoutParams = new RelativeLayout.LayoutParams(screenWidth - 20, (int) ((screenWidth - 20.0f) / p));
            framerLayoutParams.setMargins(20, 20, 20, 20);
            findViewById(R.id.successView).setLayoutParams(framerLayoutParams);

        } else {
            // Tall images get a fixed height of screenWidth / 0.9412 with the width scaled by p;
            // e.g. screenWidth 1080 and p 0.75 give a height of 1147, an image of 845 x 1127 and
            // waku 865 x 1147.
            int shutter_width = (int) ((screenWidth / 0.9412 - 20.0) * p + 20.0);
            int shutter_height = (int) (screenWidth / 0.9412);

            LinearLayout.LayoutParams shutterLayoutParams = new LinearLayout.LayoutParams(shutter_width, shutter_height);
            shutterLayoutParams.setMargins(0, 40, 0, 0);
            shutterLayoutParams.gravity = Gravity.CENTER;
            findViewById(R.id.waku).setLayoutParams(shutterLayoutParams);

            RelativeLayout.LayoutParams framerLayoutParams = new RelativeLayout.LayoutParams((int) ((screenWidth / 0.9412 - 20.0) * p), (int) (screenWidth / 0.9412 - 20.0));
            framerLayoutParams.setMargins(20, 20, 20, 20);
            findViewById(R.id.successView).setLayoutParams(framerLayoutParams);
        }

        // Sound Effects.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.load(this, R.raw.surprise, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mSoundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
                mSoundPool.unload(sampleId);
            }
        });

        flashView = findViewById(R.id.flash);

        // Flash Effects.
        AlphaAnimation st3 = new AlphaAnimation(1.0f, 0.0f);
        // The fade from opaque to clear is not kept after it ends, so the end listener hides the
        // view; without that it would snap back to opaque.
        st3.setDuration(1000);
        st3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flashView.setVisibility(View.INVISIBLE);
            }
        });
        flashView.startAnimation(st3);

        // AMoAd
        AMoAdView adview = (AMoAdView) findViewById(R.id.adview);
        // The ad slot ID is read from string resources before an ad is requested.
        adview.setSid(getString(R.string.amoadSid));
        adview.requestFreshAd();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    private void bindCompareButtonEvent() {
        // Holding the button shows the original image on black, and releasing (or a cancelled
        // press) restores the result on white. Returning false leaves the event to the button's
        // own handling.
        mCompareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Backgrounds are swapped on rootView so the black or white backdrop matches the
                // image being shown.
                LinearLayout rootView = (LinearLayout) findViewById(R.id.rootView);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FlurryAgent.logEvent("比較ボタンダウン");
                        mSuccessView.setImageBitmap(mOriginPrikura);
                        rootView.setBackgroundResource(R.drawable.background_black);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        FlurryAgent.logEvent("比較ボタンアップ");
                        mSuccessView.setImageBitmap(mExecutedPrikura);
                        rootView.setBackgroundResource(R.drawable.background_white);
                        break;
                }
                return false;
            }
        });
    }

    private void bindRetryEvent(ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("成功画面リトライ");

                // Finishing returns to the previous screen; onDestroy then clears the shared
                // images.
                finish();
            }
        });
    }

    private void bindOpenContextMenuEvent(ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the menu registered for this button; onCreateContextMenu picks the items
                // from the view.
                openContextMenu(v);
            }
        });
    }

    private void saveImage(Bitmap bitmap, File file) {
        FlurryAgent.logEvent("画像の保存");

        // Passes true to saveBitmapToLocal; a null return counts as failure, and either outcome is
        // logged to analytics and shown as a toast.
        if (PrimoIO.saveBitmapToLocal(getApplicationContext(), bitmap, true) == null) {
            FlurryAgent.logEvent("画像の保存の失敗");
            Toast.makeText(getApplicationContext(), "画像を保存できませんでした。", Toast.LENGTH_LONG).show();
        } else {
            FlurryAgent.logEvent("画像の保存の成功");
            Toast.makeText(getApplicationContext(), "画像を保存しました。", Toast.LENGTH_LONG).show();
        }
    }

    private void saveComparableImage() {
        // Built once and cached, shared with checkBuildShareUri and shareOnFacebook.
        if (mComparablePrikura == null) {
            mComparablePrikura = PrimoIO.generateComparableBitmap(getApplicationContext(), mOriginPrikura, mExecutedPrikura);
        }
        saveImage(mComparablePrikura, mComparableFile);
    }

    private void checkBuildShareUri() {
        // The comparison bitmap is built once, and written to mComparableFile whenever no file is kept yet.
        if (mComparablePrikura == null) {
            mComparablePrikura = PrimoIO.generateComparableBitmap(getApplicationContext(), mOriginPrikura, mExecutedPrikura);
        }
        if (mComparableFile == null) {
            // Written with the false flag, unlike saveImage; if this returns null the field stays
            // null, so the next share tries again.
            mComparableFile = PrimoIO.saveBitmapToLocal(getApplicationContext(), mComparablePrikura, false);
        }
    }

    private void shareOnTwitter() {
        checkBuildShareUri();

        try {
            FlurryAgent.logEvent("Twitterシェア");

            // A new sharer is made for each share, so every post gets an AsyncTask that has not
            // run yet.
            mTwitterShare = new TwitterShareable(this, mComparablePrikura);
            mTwitterShare.share(mComparableFile);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "投稿に失敗しました。", Toast.LENGTH_LONG).show();
        }
    }

    private void shareOnFacebook() {
        // The Facebook path needs only the bitmap; share(null) leaves the sharer's image file
        // null.
        if (mComparablePrikura == null) {
            mComparablePrikura = PrimoIO.generateComparableBitmap(getApplicationContext(), mOriginPrikura, mExecutedPrikura);
        }
        try {
            FlurryAgent.logEvent("Facebookシェア");

            mFacebookShare.setImage(mComparablePrikura);
            mFacebookShare.share(null);
        } catch (Exception e) {
            PLog.e("Error: %s", e.getMessage());
            Toast.makeText(getApplicationContext(), "Facebookシェアに失敗しました。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // One handler serves both buttons, and the view that was pressed picks the items.
        if (v.equals(mSaveButton)) {
            menu.add(0, ACTION_SAVE_NORMAL, 0, "画像を保存");
            menu.add(0, ACTION_SAVE_COMPARISON, 0, "比較画像を保存");
        } else if (v.equals(mShareButton)) {
            menu.add(0, ACTION_SHARE_TWITTER, 0, "Twitter");
            menu.add(0, ACTION_SHARE_FACEBOOK, 0, "Facebook");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown item IDs are passed to the superclass.
        boolean isExists = false;
        switch (item.getItemId()) {
            case ACTION_SAVE_NORMAL:
                isExists = true;
                saveImage(mExecutedPrikura, mExecutedFile);
                break;
            case ACTION_SAVE_COMPARISON:
                isExists = true;
                saveComparableImage();
                break;
            case ACTION_SHARE_TWITTER:
                isExists = true;
                shareOnTwitter();
                break;
            case ACTION_SHARE_FACEBOOK:
                isExists = true;
                shareOnFacebook();
                break;
        }
        if (isExists) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards activity results to the active Facebook session, such as a return from a login
        // screen.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mUiHelper.onDestroy();
        // Null when onCreate returned early because the result bitmap was missing.
        if (mSoundPool != null) {
            mSoundPool.release();
        }

        PrimoApplication application = (PrimoApplication) getApplication();
        // Clears the bitmaps that the application object holds once this screen is gone.
        application.clearImages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int touchedAction = motionEvent.getAction();
        if (touchedAction == MotionEvent.ACTION_DOWN) {
            mActiveButtonId = motionEvent.getPointerId(0);
        } else if ((touchedAction == MotionEvent.ACTION_UP) || (touchedAction == MotionEvent.ACTION_POINTER_UP)) {
            // Reads the pointer index from the action's upper bits; for a plain ACTION_UP it is 0.
            int pointerIndex = (touchedAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // Only a lift by the same pointer that went down fires the click; returning true
            // consumes the up event, so the view does not also run its own click.
            if (mActiveButtonId == motionEvent.getPointerId(pointerIndex)) {
                mActiveButtonId = INVALID_POINTER_ID;
                view.callOnClick();

                return true;
            }
        }
        // Other events return false so the view still handles them, such as its pressed state.
        return false;
    }
}
