/*
 * Lets the user pick a photo from the gallery, size it on screen and start PrimoProcessor on it,
 * then shows the outcome on a success or failure screen. Choosing a photo sets mIsSelectedPrikura
 * and plays a sparkle animation, then a start animation; only when that chain ends does
 * mIsReadyStart become true. A start tap then runs the processor in the background, starts
 * mStatusChecker polling every 50 ms and plays a roughly five-second light show. When the show
 * ends, the result either opens the success screen at once or shows a cancel hint, which a tap can
 * dismiss until the poller decides. Boolean fields shared across these callbacks gate which taps
 * do anything in each phase.
 */
package com.cynelia.primo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every callback here runs on the main thread, including the Timer-driven light steps, which are
 * posted back through a Handler.
 */
public class SelectActivity extends Activity {

    /**
     * Request code passed with the gallery pick intent and matched again in onActivityResult.
     */
    public final static int REQUEST_PRIKURA = 1;

    /**
     * Number of extra 50 ms polls allowed once the cancel hint is showing. The counter is
     * post-incremented, so the failure screen opens on the 602nd poll of that phase, about 30
     * seconds later.
     */
    private final static int WAIT_PROCESS_COUNT = 600;

    private ImageView mPrikuraView;

    private PrimoProcessor mProcessor;

    private ImageButton mStartButton;

    private Handler mStatusHandler;

    /**
     * Set on the first successful pick and cleared by restartStatusEvent. A start tap shows a
     * toast while it is false.
     */
    private boolean mIsSelectedPrikura = false;
    /**
     * Set only when the light show ends without an immediate success. The poller needs it before
     * it navigates, so a result screen never appears in the middle of the show.
     */
    private boolean mIsAnimateFinished = false;
    /**
     * True from a start tap until the cancel phase begins or a cancel tap. While it is set,
     * tapping the photo or the select button does not open the gallery.
     */
    private boolean mIsAnimation = false;
    /**
     * True while the cancel hint is visible. It enables cancelling by touch and the timeout count,
     * and it blocks both picking and starting.
     */
    private boolean mIsActiveCancel;

    /**
     * SoundPool sample ids returned by load in onStart. The pick sound is played and unloaded as
     * soon as it finishes loading.
     */
    private int mPickSoundId;
    private int mSelectedSoundId;
    private int mStartSoundId;

    /**
     * Allows up to two streams at once, so the start sound can overlap the selected sound.
     */
    private SoundPool mSoundPool;

    /**
     * Display size read in onStart and used both for the photo frame layout and for the light
     * positions in lightmove.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Points at the sparkle view first and then at the start-animation view, so
     * checkIfStartAnimationDone fades out whichever was set last.
     */
    private View animationView;

    private ImageView lightImage1;
    private ImageView lightImage2;
    /**
     * Loaded once in onCreate and attached to the two light images when the start button becomes
     * active.
     */
    private Animation anime1;
    private Animation anime2;

    private boolean mIsReadyStart; // is ready to start primé processing
    /**
     * Set when a gallery pick returns, so that the onRestart and onStart that follow keep the
     * picked photo instead of resetting the screen. onStart clears it again.
     */
    private boolean mIsSelectedTransition;

    /**
     * Reset to zero on each start tap, and only advanced while mIsActiveCancel is true.
     */
    private int mCancelCheckNum = 0;

    private View changeView;
    private View flashView;
    private View light0View;
    private View light1View;
    private View light2View;
    private View light3View;
    private View light4View;
    private View ringimg;
    private View cancelHintView;

    /**
     * Drives lightmove every 100 ms during the show. A cancelled Timer cannot schedule new tasks,
     * so onStart replaces it on each full reset.
     */
    private Timer mTimer;

    /**
     * Reposts itself every 50 ms until it navigates. It stops quietly once mStatusHandler is set
     * to null, which the success path and a cancel tap both do.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (mStatusHandler != null) {
                if (mIsActiveCancel) {
                    // The timeout only counts while the cancel hint is up, so the time taken by
                    // the animation itself is never charged against the limit.
                    if (mCancelCheckNum++ > WAIT_PROCESS_COUNT) {
                        toFailedActivity();
                        return;
                    }
                }
                // Both conditions are needed: the processor result decides the screen, and
                // mIsAnimateFinished keeps the light show from being cut short.
                if (mProcessor.isProcessed() && mIsAnimateFinished) {
                    mIsActiveCancel = false;
                    if (mProcessor.isSuccess()) {
                        toSuccessActivity();
                    } else {
                        toFailedActivity();
                    }
                } else {
                    // Removing pending copies first keeps a single poller in the queue, even if
                    // one was already scheduled.
                    mStatusHandler.removeCallbacks(this);
                    mStatusHandler.postDelayed(this, 50);
                }
            }
        }
    };

    /**
     * Binds the views once. Both the photo area and the select button open the gallery, and the
     * animations and processor are created here for reuse across restarts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        mPrikuraView = (ImageView) this.findViewById(R.id.selectPhoto);
        bindPickPictureEvent(mPrikuraView);

        ImageButton selectButton = (ImageButton) this.findViewById(R.id.selectButton);
        bindPickPictureEvent(selectButton);

        mStartButton = (ImageButton) this.findViewById(R.id.execPrimo);
        bindStartButtonEvent();
        lightImage1 = (ImageView) this.findViewById(R.id.lig1);

        lightImage2 = (ImageView) this.findViewById(R.id.lig2);

        // One processor serves the whole activity. restartStatusEvent recycles it and a cancel tap
        // cancels it, but it is never replaced.
        mProcessor = new PrimoProcessor(new PathBuilder(getApplicationContext(), "local"));
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        changeView = findViewById(R.id.change);
        flashView = findViewById(R.id.flash);
        light0View = findViewById(R.id.light0);
        light1View = findViewById(R.id.light1);
        light2View = findViewById(R.id.light2);
        light3View = findViewById(R.id.light3);
        light4View = findViewById(R.id.light4);
        ringimg = findViewById(R.id.ring);
        cancelHintView= findViewById(R.id.chnow);
        anime1 = AnimationUtils.loadAnimation(this, R.drawable.logolight00);
        anime2 = AnimationUtils.loadAnimation(this, R.drawable.logolight01);
        mIsActiveCancel = false;
    }
    /**
     * 画面が再開されたときに走るイベント
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the gallery also passes through onRestart. Skipping the reset there keeps
        // the just-picked photo and its flags.
        if (!mIsSelectedTransition) {
            restartStatusEvent();
        }
    }
    /**
     * ステータスの初期化イベント
     */
    private void restartStatusEvent() {
        // Puts the screen back to the unselected state: recycles the processor's images, clears
        // the phase flags and shows the placeholder resource again.
        mProcessor.recycle();
        mIsSelectedPrikura = false;
        mIsActiveCancel = false;
        mIsAnimation = false;
        mPrikuraView.setVisibility(View.VISIBLE);
        mPrikuraView.setImageResource(R.drawable.select_photo);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));

        // A return from the gallery only clears the flag, so the layout onActivityResult just
        // computed for the picked image is kept.
        if (mIsSelectedTransition) {
            mIsSelectedTransition = false;
        } else {
            if (mTimer != null) {
                mTimer.cancel(); // a timer that no run used would otherwise live on
            }
            // Non-daemon timer. The previous one is cancelled first so its thread does not linger.
            mTimer = new Timer(false);
            // Old samples are unloaded before loading again, so repeated full resets do not pile
            // up loaded sounds.
            mSoundPool.unload(mSelectedSoundId);
            mSoundPool.unload(mStartSoundId);
            mSelectedSoundId = mSoundPool.load(this, R.raw.valid_select, 1);
            mPickSoundId = mSoundPool.load(this, R.raw.choise, 1);
            mStartSoundId = mSoundPool.load(this, R.raw.start, 1);

            // Plays the pick sound the moment it finishes loading and then unloads it, so it
            // sounds once for each full reset.
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (sampleId == mPickSoundId) {
                        mSoundPool.play(mPickSoundId, 1f, 1f, 0, 0, 1f);
                        mSoundPool.unload(mPickSoundId);
                    }
                }
            });

            // Start looks disabled at half opacity until checkIfStartAnimationDone restores it.
            mStartButton.setBackgroundResource(R.drawable.button_start_disabled);
            mStartButton.setAlpha(0.5f);
            changeView.setVisibility(View.INVISIBLE);
            flashView.setVisibility(View.INVISIBLE);
            light0View.setVisibility(View.INVISIBLE);
            light1View.setVisibility(View.INVISIBLE);
            light2View.setVisibility(View.INVISIBLE);
            light3View.setVisibility(View.INVISIBLE);
            light4View.setVisibility(View.INVISIBLE);
            ringimg.setVisibility(View.INVISIBLE);
            cancelHintView.setVisibility(View.INVISIBLE);
            mIsReadyStart = false;

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;

            //サンプルのサイズに合わせる

            Bitmap selectedImage = getBitmap();
            // Sizes the frame to the placeholder image. With screenWidth 1080 and a square image
            // (form 1), the frame height is 1080/0.9412≈1147, its width is 20+1127.47≈1147, and
            // the photo is 1127×1127 inside 20-pixel margins.
            int width = selectedImage.getWidth();
            int height = selectedImage.getHeight();
            float form = (float) width / height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (20 + ((double) screenWidth / 0.9412 - 20) * form), (int) ((double) screenWidth / 0.9412));
            params.setMargins(0, 40, 0, 0);
            params.gravity = Gravity.CENTER;
            findViewById(R.id.waku).setLayoutParams(params);

            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams((int) (((double) screenWidth / 0.9412 - 20) * form), (int) (((double) screenWidth / 0.9412 - 20)));
            param2.setMargins(20, 20, 20, 20);
            findViewById(R.id.selectPhoto).setLayoutParams(param2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Clicks are ignored during the show and the cancel phase, so a new pick cannot replace the
     * image being processed.
     */
    private void bindPickPictureEvent(ImageView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsAnimation && !mIsActiveCancel) {
                    FlurryAgent.logEvent("画像の選択");
                    Intent intent_gallery = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent_gallery, REQUEST_PRIKURA);
                }
            }
        });
    }

    /**
     * Does nothing in the cancel phase, shows a toast if no photo is chosen, and starts only once
     * mIsReadyStart has been set by the end of the animation chain.
     */
    private void bindStartButtonEvent() {
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsActiveCancel) {
                    if (!mIsSelectedPrikura) {
                        FlurryAgent.logEvent("スタートボタンのミス(画像を選択していない)");
                        Toast.makeText(getApplicationContext(), "画像を選択してください。", Toast.LENGTH_SHORT).show();
                    } else if(mIsReadyStart) {
                        FlurryAgent.logEvent("正常にスタートボタンを押した");
                        mIsAnimateFinished = false;
                        mIsAnimation = true;
                        mIsReadyStart = false; // a second tap during the start animation does nothing
                        // Processing runs at the same time as the light show. The poller and the
                        // end of changeAnime read its state afterwards.
                        mProcessor.runAsync(getBitmap());
                        mStatusHandler = new Handler();
                        mCancelCheckNum = 0;
                        // The first status check comes 50 ms after the tap.
                        mStatusHandler.postDelayed(mStatusChecker, 50);
                        mSoundPool.play(mStartSoundId, 1f, 1f, 1, 0, 1f);
                        changeAnime();
                    }
                }
            }
        });
    }

    /**
     * Casts the image view's drawable, so the view must hold a BitmapDrawable or this throws
     * ClassCastException.
     */
    private Bitmap getBitmap() {
        return ((BitmapDrawable) mPrikuraView.getDrawable()).getBitmap();
    }

    /**
     * Inflates the select menu into the action bar when one is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select, menu);

        return true;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Frees the sounds loaded in onStart, and the light timer.
        mSoundPool.release();
        mTimer.cancel();
    }

    /**
     * Only RESULT_OK is handled for REQUEST_PRIKURA. Backing out of the gallery leaves the screen
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PRIKURA:
                if (resultCode == RESULT_OK) {
                    Uri prikuraUri = data.getData();
                    PLog.i("requested prikura...");
                    //画像の紐づけ
                        mPrikuraView.setImageURI(prikuraUri);
                        // Marks the coming onRestart and onStart as a return from picking.
                        mIsSelectedTransition = true;

                        //画像サイズの変更
                        Bitmap selectedImage = getBitmap();
                        int width = selectedImage.getWidth();
                        int height = selectedImage.getHeight();
                        float form;

                        // A zero height would divide by zero, so form becomes 100, which takes the
                        // wide-image branch.
                        if(height!=0) {
                            form = (float)width/height;
                        }
                        else{
                            form=100;
                        }

                        // Images wider than the 0.9412 ratio fill the screen width. With
                        // screenWidth 1080 and a 1600×900 image (form≈1.778), the photo is
                        // 1060×596 and the frame is 1080×616.
                        if(form>0.9412){
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, (int) (20 + ((float) (screenWidth - 20) / form)));
                                params.setMargins(0, 40, 0, 0);
                                params.gravity = Gravity.CENTER;
                                findViewById(R.id.waku).setLayoutParams(params);

                                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(screenWidth - 20, (int) (((float) (screenWidth - 20) / form)));
                                param2.setMargins(20, 20, 20, 20);
                                mPrikuraView.setLayoutParams(param2);
                        }
                        else {
                            // Narrower images use the fixed height instead. For a 900×1600 image
                            // (form 0.5625) on a 1080-wide screen, the frame is 654×1147 and the
                            // photo is 634×1127.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (20 + ((double) screenWidth / 0.9412 - 20) * form), (int) ((double) screenWidth / 0.9412));
                            params.setMargins(0, 40, 0, 0);
                            params.gravity = Gravity.CENTER;
                            findViewById(R.id.waku).setLayoutParams(params);

                            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams((int) (((double) screenWidth / 0.9412 - 20) * form), (int) (((double) screenWidth / 0.9412 - 20)));
                            param2.setMargins(20, 20, 20, 20);
                            mPrikuraView.setLayoutParams(param2);
                        }

                    // Only the first pick plays the sparkle and start animations. Later picks just
                    // swap the image and keep the start button in whatever state it is in.
                    if (!mIsSelectedPrikura) {
                        mIsSelectedPrikura = true;
                        // Start stays disabled until the animation chain in
                        // checkIfStartAnimationDone reaches its last frame.
                        mIsReadyStart = false;
                        mSoundPool.play(mSelectedSoundId, 1f, 1f, 1, 0, 1f);
                        animationView = findViewById(R.id.kira);
                        animationView.setBackgroundResource(R.drawable.choiseanimarion);
                        animationView.setVisibility(View.VISIBLE);
                        AnimationDrawable anime = (AnimationDrawable)animationView.getBackground();
                        anime.start();
                        // The drawable gives no end callback, so its finish is detected by
                        // polling.
                        checkIfSparkleAnimationDone(anime);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks every 30 ms whether the sparkle animation shows its last frame. When it does, it
     * hides the sparkle view, starts the start animation on another view and hands over to
     * checkIfStartAnimationDone. Each check is posted again on a new main-thread Handler.
     */
    private void checkIfSparkleAnimationDone(final AnimationDrawable drawable){
        int timeBetweenChecks = 30;
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
                //if animation is not finished runs again and again
                if(drawable.getCurrent() != drawable.getFrame(drawable.getNumberOfFrames() - 1)){
                    checkIfSparkleAnimationDone(drawable);
                } else{
                    animationView.setVisibility(View.INVISIBLE);
                    animationView = findViewById(R.id.setAnime);
                    animationView.setVisibility(View.VISIBLE);
                    animationView.setBackgroundResource(R.drawable.startanimation);
                    AnimationDrawable startAnimation = (AnimationDrawable)animationView.getBackground();
                    startAnimation.start();
                    checkIfStartAnimationDone(startAnimation);
                }
            }
        }, timeBetweenChecks);
    }

    /**
     * Checks every 100 ms for the last frame of the start animation. It then fades in the start
     * button and the light images, fades out the animation view and finally sets mIsReadyStart so
     * that a start tap is accepted.
     */
    private void checkIfStartAnimationDone(final AnimationDrawable drawable){
        int timeBetweenChecks = 100;
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
                //if animation is not finished runs again and again
                if(drawable.getCurrent() != drawable.getFrame(drawable.getNumberOfFrames() - 1)){
                    checkIfStartAnimationDone(drawable);
                } else{
                    mStartButton.setBackgroundResource(R.drawable.button_start_fixed_en);

                    AlphaAnimation st = new AlphaAnimation(0.5f, 1f);//フェードイン

                    st.setDuration(500);
                    mStartButton.startAnimation(st);

                    lightImage2.setVisibility(View.VISIBLE);
                    lightImage2.startAnimation(st);

                    AlphaAnimation st1 = new AlphaAnimation(0f, 0.5f);//フェードイン

                    lightImage1.setVisibility(View.VISIBLE);
                    lightImage1.startAnimation(st1);
                    mStartButton.setAlpha(1f);

                    animationView.setVisibility(View.INVISIBLE);
                    AlphaAnimation st2 = new AlphaAnimation(1f, 0f);//フェードアウト
                    st2.setDuration(500);
                    animationView.startAnimation(st2);
                    animationView.setVisibility(View.INVISIBLE);

                    // The looping light animations loaded in onCreate are attached only after the
                    // fade-ins are set up.
                    lightImage1.setAnimation(anime1);
                    lightImage2.setAnimation(anime2);
                    mIsReadyStart = true;
                }
            }
        }, timeBetweenChecks);
    }
    /**
     * Runs the start sequence as a chain of end callbacks. The lights and button fade out over 0.5
     * s, then the moving lights start while changeView fades in over 1.5 s, then the flash fades
     * in over 3 s. At the end the result is decided.
     */
    private void changeAnime() {
        AlphaAnimation st = new AlphaAnimation(0.5f, 0f);//フェードアウト
        st.setDuration(500);
        lightImage1.startAnimation(st);

        lightImage2.startAnimation(st);

        AlphaAnimation st1 = new AlphaAnimation(1f, 0f);//フェードアウト
        st1.setDuration(500);
        st1.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mStartButton.setAlpha(0f);
                lightImage1.setVisibility(View.INVISIBLE);
                lightImage2.setVisibility(View.INVISIBLE);
                // Created on the main thread inside the animation callback. The TimerTask posts
                // through it because views may only be changed on that thread.
                final Handler handler = new Handler();
                if (mTimer == null) {
                    PLog.e("timer is null");
                } else {
                    mTimer.schedule(new TimerTask() {
                        // Counts ticks so that lightmove receives indexes 0, 1, 2, 3 in turn, one
                        // every 100 ms after a 100 ms delay.
                        int n_run = 0;
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    lightmove(n_run++ % 4);
                                }
                            });
                        }
                    }, 100, 100);

                    AlphaAnimation st2 = new AlphaAnimation(0f, 1f);
                    st2.setDuration(1500);
                    st2.setAnimationListener(new Animation.AnimationListener(){
                        public void onAnimationStart(Animation anim) {
                        }

                        public void onAnimationEnd(Animation anim) {
                            changeView.setVisibility(View.VISIBLE);
                            AlphaAnimation st3 = new AlphaAnimation(0.0f, 1.0f);
                            st3.setDuration(3000);
                            st3.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationEnd(Animation animation) {
                                    // Stops the moving lights. This timer cannot be reused
                                    // afterwards, which is why a cancel tap and onStart create a
                                    // new one.
                                    mTimer.cancel(); // ライトの動きを終了させる
                                    flashView.setVisibility(View.VISIBLE);
                                    // A processor that has already finished successfully skips the
                                    // cancel phase. Clearing mStatusHandler stops the poller so
                                    // the success screen is not opened twice.
                                    if (mProcessor.isProcessed() && mProcessor.isSuccess()) {
                                        mStatusHandler = null;
                                        toSuccessActivity();
                                    } else {
                                        // Covers both a processor that is still running and one
                                        // that failed. The cancel hint appears, and
                                        // mIsAnimateFinished lets the poller navigate once
                                        // processing ends or the timeout passes.
                                        mIsActiveCancel = true;
                                        mPrikuraView.setVisibility(View.GONE);
                                        cancelHintView.setVisibility(View.VISIBLE);//キャンセル方法の表示
                                        AlphaAnimation st = new AlphaAnimation(0f, 1f);//フェードイン
                                        st.setDuration(1000);
                                        cancelHintView.startAnimation(st);

                                        mIsAnimation = false;
                                        mIsAnimateFinished = true;
                                    }
                                }
                            });
                            flashView.startAnimation(st3);
                        }public void onAnimationRepeat(Animation anim) {
                        }
                    });
                    changeView.startAnimation(st2);
                }
            }
        });
        mStartButton.startAnimation(st1);
    }

    /**
     * Places one light on a circle whose radius is half the screen width, around the point
     * (w/2-60, h/2-60). It rotates the light to the random angle, then slides it to that point
     * while fading it out over 300 ms. With a 1080×1920 screen and an angle of 0, the light starts
     * at (1020, 900) and moves by (-540, 0).
     */
    private void lightmove(int index) {
        Random r = new Random();
        int rd = r.nextInt(360);
        double rad = Math.PI * rd / 180D;
        double x = (screenWidth / 2 - 60) + (screenWidth / 2) * Math.cos(rad);
        double y = (screenHeight / 2 - 60) + (screenWidth / 2) * Math.sin(rad);
        final View light;
        if (index == 0) {
            light = light0View;
            ringimg.setVisibility(View.VISIBLE);

            // Index 0 also pulses the ring, scaling it from 0 to 2 about its centre while fading
            // it to half opacity.
            ScaleAnimation tolarge = new ScaleAnimation(0f, 2f, 0f, 2f, ringimg.getWidth() / 2, ringimg.getHeight() / 2);
            tolarge.setDuration(500);
            AlphaAnimation fade_ring = new AlphaAnimation(1.0f, 0.5f);
            fade_ring.setDuration(300);
            AnimationSet set_ring = new AnimationSet(false);
            set_ring.addAnimation(tolarge);
            set_ring.addAnimation(fade_ring);
            ringimg.startAnimation(set_ring); // アニメーション開始
            light0View.setVisibility(View.VISIBLE);
        }else if (index == 1) {
            light = light1View;
            light1View.setVisibility(View.VISIBLE);
        }else if(index == 2){
            light = light2View;
            light2View.setVisibility(View.VISIBLE);
        }else if(index == 3){
            light = light3View;
            light3View.setVisibility(View.VISIBLE);
        }else{
            light = light4View;
            light4View.setVisibility(View.VISIBLE);
        }
        light.setVisibility(View.VISIBLE);
        light.setX((float) x);
        light.setY((float) y);
        light.setRotation(rd);
        TranslateAnimation tocenter = new TranslateAnimation(0f, (screenWidth / 2 - 60) - (float) x, 0f, (screenHeight / 2 - 60) - (float) y);
        tocenter.setDuration(300);
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(300);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(tocenter);
        set.addAnimation(fade);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Hides the light after its animation. Without this the view would stay visible at
                // its start position once the animation ends.
                light.setVisibility(View.INVISIBLE);
            }
        });
        light.startAnimation(set);
    }

    /**
     * In the cancel phase, lifting a finger anywhere cancels the processing and resets the screen.
     * Other touches go to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mIsActiveCancel) {
                    PLog.d("touched cancel");
                    cancelHintView.setVisibility(View.INVISIBLE);//キャンセル手順を非表示
                    mTimer.cancel();//ライトの変更停止
                    // Set to null so a stale timer is never reused. onStart builds a fresh one
                    // below.
                    mTimer = null;
                    mIsAnimation = false;
                    // Stops the poller, so it cannot open a result screen after the cancel.
                    mStatusHandler = null;
                    mProcessor.cancel();//キャンセル実行
                    restartStatusEvent();//画面の初期化を行う
                    // The pick left mIsSelectedTransition set; clearing it lets onStart run its full
                    // reset. That includes a new Timer, reloaded sounds and a layout sized to the placeholder.
                    mIsSelectedTransition = false;
                    // onStart is called directly to rerun the full reset without a real lifecycle
                    // change.
                    onStart();//画面の初期化、及び選択した画像をリセット
                    return true;
                }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stores the original image on the application object for the failure screen and opens that
     * screen without a transition animation.
     */
    private void toFailedActivity() {
        mIsActiveCancel = false;
        PrimoApplication app = (PrimoApplication)getApplication();
        cancelHintView.setVisibility(View.INVISIBLE);
        app.setOriginPrikura(mProcessor.getOriginImage());
        Intent intent = new Intent(SelectActivity.this, SubActivity_false.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
    /**
     * Stores both the original and the processed image on the application object before opening
     * the success screen.
     */
    private void toSuccessActivity() {
        PrimoApplication app = (PrimoApplication)getApplication();
        cancelHintView.setVisibility(View.INVISIBLE);
        app.setOriginPrikura(mProcessor.getOriginImage());
        app.setExecutedPrikura(mProcessor.getProcessedImage());
        Intent intent = new Intent(SelectActivity.this, SubActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
