/*
 * Failure screen that shows the original bitmap from PrimoApplication in a frame sized from its
 * aspect ratio. On creation it fades out a flash overlay, plays a sound once and requests an ad.
 * The retry button finishes the activity. Sizing follows the same 0.9412 width-to-height rule as
 * the success screen. An analytics session runs from onStart to onStop, the sound pool is released
 * on pause, and the application's images are cleared on destroy.
 */
package com.cynelia.primo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amoad.AMoAdView;
import com.flurry.android.FlurryAgent;

public class SubActivity_false extends Activity {

	private ImageButton mRetryButton;
	private View flashView;
    private SoundPool mSoundPool;

	private int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sub_false);

		// buttonてきな
		mRetryButton = (ImageButton) findViewById(R.id.retry);
		bindRetryButtonEvent();

        flashView = findViewById(R.id.flash);
        // The one-second fade is not kept after it ends, so the view is hidden when it finishes;
        // otherwise it would return to full opacity.
        AlphaAnimation st3=new AlphaAnimation(1.0f, 0.0f);
        st3.setDuration(1000);
        st3.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                flashView.setVisibility(View.INVISIBLE);
            }
        });
		flashView.startAnimation(st3);


        // Sound Effects.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Plays once at priority 1 as soon as loading completes, then is unloaded.
        mSoundPool.load(this, R.raw.sippai, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mSoundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                mSoundPool.unload(sampleId);
            }
        });

		PrimoApplication application = (PrimoApplication) getApplication();
		ImageView failureView = (ImageView) findViewById(R.id.failureView);
		// The original image is shown because no processed result exists on this screen.
		failureView.setImageBitmap(application.getOriginPrikura());
		// 画像の貼り付け処理
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point s = new Point();
		disp.getSize(s);
		screenWidth = s.x;

		// 型どりサイズの調整処理
		Bitmap failure = application.getOriginPrikura();
		// ここで画像の縦横の取得
		int failure_width = failure.getWidth();
		int failure_height = failure.getHeight();
		float p;
		// A zero height gets ratio 100, which takes the wide branch.
		if (failure_height != 0) {
			p = (float) failure_width / (float) failure_height;
		} else {
			p = 100f;
		}
		// Wide images fill the screen width; e.g. screenWidth 720 and p 1.25 give an image of 700
		// x 560 and waku 720 x 580.
		if (p > 0.9412) {
			int shutter_height = (int) ((screenWidth - 20.0f) / p
					+ 20.0f);

			LinearLayout.LayoutParams shutterLayoutParams = new LinearLayout.LayoutParams(
					screenWidth, shutter_height);
			shutterLayoutParams.setMargins(0, 40, 0, 0);
			shutterLayoutParams.gravity = Gravity.CENTER;
			findViewById(R.id.waku).setLayoutParams(shutterLayoutParams);

			RelativeLayout.LayoutParams framerLayoutParams = new RelativeLayout.LayoutParams(
					screenWidth - 20,
					(int) ((screenWidth - 20.0f) / p));
			framerLayoutParams.setMargins(20, 20, 20, 20);

			findViewById(R.id.failureView).setLayoutParams(framerLayoutParams);

		} else {
			// Tall images get a fixed height of screenWidth / 0.9412, with the width scaled by p.
			int shutter_width = (int) ((screenWidth / 0.9412 - 20.0) * p + 20.0);
			int shutter_height = (int) (screenWidth / 0.9412);

			LinearLayout.LayoutParams shutterLayoutParams = new LinearLayout.LayoutParams(
					shutter_width, shutter_height);
			shutterLayoutParams.setMargins(0, 40, 0, 0);
			shutterLayoutParams.gravity = Gravity.CENTER;
			findViewById(R.id.waku).setLayoutParams(shutterLayoutParams);

			RelativeLayout.LayoutParams framerLayoutParams = new RelativeLayout.LayoutParams(
					(int) ((screenWidth / 0.9412 - 20.0) * p),
					(int) (screenWidth / 0.9412 - 20.0));
			framerLayoutParams.setMargins(20, 20, 20, 20);

			findViewById(R.id.failureView).setLayoutParams(framerLayoutParams);
		}


        // AMoAd
        AMoAdView adview = (AMoAdView) findViewById(R.id.adview);
        adview.setSid(getString(R.string.amoadSid));
        adview.requestFreshAd();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

	/**
	 * リトライボタン押下イベントを束縛
	 */
	private void bindRetryButtonEvent() {
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    @Override
    protected void onPause() {
        super.onPause();

        // The pool is created only in onCreate, so it is not rebuilt when the activity resumes
        // after this release.
        mSoundPool.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PrimoApplication application = (PrimoApplication) getApplication();
        // Clears the bitmaps held by the application object after this screen closes.
        application.clearImages();
    }
}
