/*
 * Runs a full-screen photo slideshow over the shared static collection, starting at the index
 * passed in the intent. Thumbnails are sized to the screen width at a 16:9 ratio and produced by a
 * DeviceThumbnailTask. A background thread fills that task with the entries still missing a
 * thumbnail, in viewing order. A handler posts transitionRunnable, which shows the next image with
 * the animation chosen in slideshow settings. When the next thumbnail is not ready, it sets
 * isWaiting and stops rescheduling, and the thumbnail callback restarts the cycle once that entry
 * loads. onResume starts thumbnailing and the timer, and onPause stops both.
 */
package com.valtalix.connect.ui.devicebrowser.photos.slideshow;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.localytics.LocalyticsConstants;
import com.valtalix.connect.ui.devicebrowser.files.FileEntryCollection;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.DeviceThumbnailTask;
import com.lorberia.sdk.tasks.IThumbnailHandler;

import java.util.ArrayList;
import java.util.List;

public class ConnectPhotoSlideShowActivity extends AbstractConnectActivity {
    public final static String INDEX = "om.sandisk.connect.ui.devicebrowser.photos.INDEX";
    private final static long ANIMATION_DURATION = 500;

    /**
     * Read as a static field rather than from the intent, so it must hold the photos before
     * onCreate runs. This activity never assigns it, and displayNextImage needs it non-null and
     * non-empty.
     */
    public static FileEntryCollection collection;

    /**
     * True while displayNextImage has found no thumbnail for the entry at index. During that time
     * no transition is scheduled, and only thumbnailLoaded may restart the cycle.
     */
    private boolean isWaiting = false;

    /**
     * Overwritten from the settings in every onResume before the slideshow starts.
     */
    private long transitionTime = 2000;
    private Runnable transitionRunnable = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself only when an image was shown. When the thumbnail is missing, the
            // chain stops here and thumbnailLoaded reposts this runnable.
            isWaiting = displayNextImage(true);
            if(!isWaiting)
                handler.postDelayed(this, transitionTime);
        }
    };

    private ImageView imageViewCurrent;
    private ImageView imageViewNext;
    private Animator inAnimation;
    private Animator outAnimation;
    private Animation currentAnimation;

    private ImageButton playButton;
    private ImageButton backButton;
    private ImageButton settingsButton;

    /**
     * Non-null while a task exists; stopThumbnailing clears it so a later resume can start a fresh
     * task.
     */
    private DeviceThumbnailTask thumbnailTask;
    /**
     * Set once a scan finds that every entry already has a thumbnail, after which
     * startThumbnailing does nothing for the rest of this activity's life.
     */
    private boolean finishedThumbnailing = false;
    /**
     * Position in collection of the next image to show. displayNextImage advances it only after
     * that image's thumbnail is available.
     */
    private int index;

    private int mWidth;
    private int mHeight;

    /**
     * Created during construction on the main thread, so it uses that thread's looper and every
     * posted transition runs on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.wfd_photos_slideshow_activity);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        mWidth = outMetrics.widthPixels;
        // Integer division rounds down, e.g. a 1080 px wide screen gives 1080 * 9 / 16 = 607 px
        // high.
        mHeight = mWidth * 9 / 16;

        // Tapping the picture pauses the slideshow and shows the controls, and the play button
        // resumes it.
        findViewById(R.id.activity_content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                endSlideShow();
                backButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
            }
        });

        imageViewCurrent = (ImageView)findViewById(R.id.img_photos_slideshow_first);
        imageViewNext = (ImageView)findViewById(R.id.img_photos_slideshow_second);

        playButton = (ImageButton)findViewById(R.id.btn_photos_slideshow_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);

                backButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);

                startSlideShow();
            }
        });

        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        settingsButton = (ImageButton)findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlideshowSettingsSelected();
            }
        });

        // The controls start hidden because the slideshow starts playing as soon as the activity
        // resumes.
        playButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        this.getIntent().getExtras();
        // Falls back to the first photo when the intent carries no start index.
        index = this.getIntent().getIntExtra(INDEX, 0);

        // Display the first image
        isWaiting = displayNextImage(false);

        LocalyticsConstants.PHOTOS_SUMMARY_VALUE.startTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Thumbnailing starts before the slideshow so that a first image that is still waiting
        // gets loaded and restarts the cycle through thumbnailLoaded.
        startThumbnailing();

        //Retrieve selected slideshow duration
        String title = SlideShowSettings.getSelectedDuration(this);
        // The stored setting is the label text, so it is matched against the string resources. A
        // label that matches none of them falls back to 2000 ms.
        if(title.equals(getString(R.string.slideshow_settings_transition_time_3_seconds))){
            transitionTime = 3000;
        } else if(title.equals(getString(R.string.slideshow_settings_transition_time_5_seconds))){
            transitionTime = 5000;
        } else if(title.equals(getString(R.string.slideshow_settings_transition_time_10_seconds))){
            transitionTime = 10000;
        } else if(title.equals(getString(R.string.slideshow_settings_transition_time_20_seconds))){
            transitionTime = 20000;
        } else{
            transitionTime = 2000;
        }

        // If the first image is still waiting, startSlideShow schedules nothing and the thumbnail
        // callback starts the transitions.
        startSlideShow();
    }

    @Override
    public void onPause() {
        // Pairs with onResume, which rebuilds the timer and the task, for example after returning
        // from the settings screen with a new duration.
        endSlideShow();
        stopThumbnailing();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalyticsConstants.PHOTOS_SUMMARY_VALUE.stopTimer();
    }

    /**
     * Decides from the first entry only whether the task runs on local files with no device or
     * against the SDK's current device. A null or empty collection counts as not local.
     */
    private boolean isLocal(){
        if (collection != null &&
                collection.getFiles().size() > 0) {
            FileEntry fe = collection.getFiles().get(0);
            return fe.isLocal();
        }

        return false;
    }

    private void startThumbnailing() {
        if (thumbnailTask == null && !finishedThumbnailing) {
            // The scan calls hasThumbnail on every entry, so it runs off the UI thread and hands
            // only its result back through runOnUiThread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
                    List<FileEntry> files = collection.getFiles();
                    // Entries are queued from index to the end, then from the start up to index,
                    // so thumbnails load in viewing order. With five files and index 3, the order
                    // is 3, 4, 0, 1, 2.
                    for (int i = index; i < files.size(); i++) {
                        FileEntry fe = files.get(i);
                        if (!fe.hasThumbnail(mWidth, mHeight)) {
                            entries.add(fe);
                        }
                    }
                    for (int i = 0; i < index; i++) {
                        FileEntry fe = files.get(i);
                        if (!fe.hasThumbnail(mWidth, mHeight)) {
                            entries.add(fe);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (entries.size() > 0) {
                                // The task uses the same width, height and scale type that
                                // displayNextImage passes to getThumbnail.
                                thumbnailTask = new DeviceThumbnailTask(
                                        new IThumbnailHandler() {

                                            @Override
                                            public Bitmap getDefaultMusicImage() {
                                                return null;
                                            }

                                            @Override
                                            public void thumbnailTaskCancelComplete() {
                                                // A cancelled task has not loaded every entry, so the
                                                // next startThumbnailing queues the remaining ones.
                                            }

                                            @Override
                                            public void thumbnailLoaded(final FileEntry result) {
                                                // Only the entry the slideshow waits on matters
                                                // here. index is not advanced while waiting, so a
                                                // loaded entry at index is exactly the missing
                                                // image.
                                                final int entryIndex = collection.getFiles().indexOf(result);
                                                if (index == entryIndex) {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // Checked again on the UI thread because index and
                                                            // isWaiting may have changed before this runnable
                                                            // runs, for example through endSlideShow. The 100 ms
                                                            // delay posts the transition almost at once.
                                                            if (index == entryIndex) {
                                                                if (isWaiting) {
                                                                    isWaiting = false;
                                                                    handler.postDelayed(transitionRunnable,
                                                                            100);
                                                                }
                                                            }
                                                        };
                                                    });
                                                }
                                            }
                                        }, ThumbnailScaleType.TST_Scale, false, mWidth, mHeight);

                                thumbnailTask.setEntries(entries);
                                if (isLocal()){
                                    thumbnailTask.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, (Device) null);
                                }
                                else {
                                    thumbnailTask.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            WearableSDK.getInstance().getCurrentDevice());
                                }
                            }
                            else {
                                // Nothing is left to load, so the flag stops future scans and
                                // stopThumbnailing only clears the reference.
                                finishedThumbnailing = true;
                                stopThumbnailing();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void stopThumbnailing() {
        // Only an unfinished task is cancelled, but the reference is always cleared so that the
        // null check in startThumbnailing lets a new task start.
        if (thumbnailTask != null && !thumbnailTask.isDone()) {
            thumbnailTask.cancel(true);
        }
        thumbnailTask = null;
    }

    @TargetApi(11)
    private void setAnimations() {

        String title = SlideShowSettings.getSelectedAnimationType(this);

        // Each call builds fresh animators for the chosen label, so a listener added in
        // displayNextImage belongs to one transition only.
        if(title.equals(getString(R.string.slideshow_settings_transition_type_flip_from_right))){

            AnimatorSet in = new AnimatorSet();
            // The incoming view turns from 180 to 0 degrees over 500 ms. Its alpha jumps from 0 to
            // 1 in 1 ms at the 250 ms midpoint, when the view is edge-on, so its reversed back
            // never shows. The outgoing view mirrors this and vanishes at that same moment.
            Animator animator1 = ObjectAnimator.ofFloat(imageViewNext, View.ROTATION_Y, 180, 0);
            animator1.setDuration(ANIMATION_DURATION);

            Animator animator2 = ObjectAnimator.ofFloat(imageViewNext, View.ALPHA, 0, 1);
            animator2.setStartDelay(ANIMATION_DURATION / 2);
            animator2.setDuration(1);

            in.playTogether(animator1, animator2);
            inAnimation = in;

            AnimatorSet out = new AnimatorSet();
            animator1 = ObjectAnimator.ofFloat(imageViewCurrent, View.ROTATION_Y, 0, -180);
            animator1.setDuration(ANIMATION_DURATION);

            animator2 = ObjectAnimator.ofFloat(imageViewCurrent, View.ALPHA, 1, 0);
            animator2.setStartDelay(ANIMATION_DURATION / 2);
            animator2.setDuration(1);

            out.playTogether(animator1, animator2);
            outAnimation = out;

            currentAnimation = null;

        }else if(title.equals(getString(R.string.slideshow_settings_transition_type_flip_from_left))){

            AnimatorSet in = new AnimatorSet();
            // Mirrors the flip from the right: the incoming view starts at -180 degrees and the
            // outgoing one ends at +180, so the turn runs the other way.
            Animator animator1 = ObjectAnimator.ofFloat(imageViewNext, View.ROTATION_Y, -180, 0);
            animator1.setDuration(ANIMATION_DURATION);

            Animator animator2 = ObjectAnimator.ofFloat(imageViewNext, View.ALPHA, 0, 1);
            animator2.setStartDelay(ANIMATION_DURATION / 2);
            animator2.setDuration(1);

            in.playTogether(animator1, animator2);
            inAnimation = in;

            AnimatorSet out = new AnimatorSet();
            animator1 = ObjectAnimator.ofFloat(imageViewCurrent, View.ROTATION_Y, 0, 180);
            animator1.setDuration(ANIMATION_DURATION);

            animator2 = ObjectAnimator.ofFloat(imageViewCurrent, View.ALPHA, 1, 0);
            animator2.setStartDelay(ANIMATION_DURATION / 2);
            animator2.setDuration(1);

            out.playTogether(animator1, animator2);
            outAnimation = out;

            currentAnimation = null;

        }else if(title.equals(getString(R.string.slideshow_settings_transition_type_slide_from_right))){

            // Alpha is set directly because slides do not animate it, and the previous transition
            // leaves imageViewNext at alpha 0.
            imageViewNext.setAlpha(1);
            // Distances use the laid-out view width, so the incoming view starts one full width to
            // the right and the outgoing one ends one width to the left.
            inAnimation = ObjectAnimator.ofFloat(imageViewNext, View.TRANSLATION_X, imageViewNext.getWidth(), 0);
            inAnimation.setDuration(ANIMATION_DURATION);

            outAnimation = ObjectAnimator.ofFloat(imageViewCurrent, View.TRANSLATION_X, 0, -imageViewCurrent.getWidth());
            outAnimation.setDuration(ANIMATION_DURATION);

            currentAnimation = null;

        }else if(title.equals(getString(R.string.slideshow_settings_transition_type_slide_from_left))){

            imageViewNext.setAlpha(1);
            inAnimation = ObjectAnimator.ofFloat(imageViewNext, View.TRANSLATION_X, -imageViewNext.getWidth(), 0);
            inAnimation.setDuration(ANIMATION_DURATION);

            outAnimation = ObjectAnimator.ofFloat(imageViewCurrent, View.TRANSLATION_X, 0, imageViewCurrent.getWidth());
            outAnimation.setDuration(ANIMATION_DURATION);

            currentAnimation = null;

        }else{
            // The crossfade runs up to 2500 ms, longer than the 500 ms used by the flip and slide
            // transitions, but always ends at least ANIMATION_DURATION before the next transition.
            long fadeDuration = Math.min(2500, transitionTime - ANIMATION_DURATION);
            // With the default 2000 ms interval the fade lasts 2000 - 500 = 1500 ms, and intervals
            // of 3000 ms or more cap it at 2500 ms.
            inAnimation = ObjectAnimator.ofFloat(imageViewNext, View.ALPHA, 0, 1);
            inAnimation.setDuration(fadeDuration);

            outAnimation = ObjectAnimator.ofFloat(imageViewCurrent, View.ALPHA, 1, 0);
            outAnimation.setDuration(fadeDuration);

            currentAnimation = null;
        }
    }

    private void startSlideShow() {
        // While waiting, the thumbnail callback owns rescheduling, so posting here as well would
        // queue a second chain of transitions.
        if(!isWaiting)
            handler.postDelayed(transitionRunnable, transitionTime);
        playButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
    }

    private void endSlideShow() {
        // Removing the pending runnable and clearing isWaiting stop both ways the slideshow can
        // advance: the timer and the thumbnail callback.
        imageViewCurrent.clearAnimation();
        handler.removeCallbacks(transitionRunnable);
        isWaiting = false;
        playButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
    }

    private boolean displayNextImage(boolean fade) {
        // Counted on every call, including calls that return early because the thumbnail is
        // missing.
        LocalyticsConstants.PHOTOS_SUMMARY_VALUE.NO_OF_PHOTOS_VIEWED_RAW++;
        // Needs a non-empty collection. The modulo below keeps index in range once it starts in
        // range.
        FileEntry fe = collection.getFiles().get(index);
        Bitmap b = fe.getThumbnail(mWidth, mHeight, ThumbnailScaleType.TST_Scale);
        // Returning true tells the caller to wait. index stays on this entry so that
        // thumbnailLoaded can match it.
        if (b == null) {
            return true;
        }
        // Wraps to the start after the last photo, so the slideshow loops; e.g. with 5 files,
        // index 4 becomes 0.
        index = (index + 1) % collection.getFiles().size();

        setAnimations();

        if(fade){
            //animate the current image out and the next one in
            inAnimation.addListener(new AnimatorListener(){

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the incoming animation ends, the two views swap roles. The now-hidden
                    // view is reset to alpha 0, to the shown view's position and to no rotation,
                    // so the next transition starts from a neutral state.
                    ImageView temp = imageViewNext;
                    imageViewNext = imageViewCurrent;
                    imageViewCurrent = temp;

                    imageViewCurrent.setAlpha(1);
                    imageViewNext.setAlpha(0);
                    imageViewNext.setX(imageViewCurrent.getX());
                    imageViewNext.setY(imageViewCurrent.getY());
                    imageViewNext.setRotationX(0);
                    imageViewNext.setRotationY(0);

                    if(currentAnimation != null)
                        imageViewCurrent.startAnimation(currentAnimation);
                }

            });

            //Load image into imageViewNext
            imageViewNext.setImageBitmap(b);

            //Start animating
            inAnimation.start();
            // Both animators run together, and only the incoming one carries the swap listener.
            outAnimation.start();
        }
        else
        {
            //Load and display image quickly
            imageViewCurrent.setImageBitmap(b);

            // Without animation, the image goes straight into the visible view and the hidden view
            // gets the same reset that the swap listener performs.
            imageViewCurrent.setAlpha(1);
            imageViewNext.setAlpha(0);
            imageViewNext.setX(imageViewCurrent.getX());
            imageViewNext.setY(imageViewCurrent.getY());
            imageViewNext.setRotationX(0);
            imageViewNext.setRotationY(0);

            if(currentAnimation != null)
                imageViewCurrent.startAnimation(currentAnimation);
        }

        return false;
    }

    private void onSlideshowSettingsSelected(){
        // Stopped first so that no transition fires while the settings screen opens. The new
        // choices take effect through onResume and setAnimations.
        endSlideShow();

        Intent launchSlideshowSettingsIntent = new Intent(this, ConnectPhotosSlideshowSettingsActivity.class);
        startActivity(launchSlideshowSettingsIntent);
    }
}
