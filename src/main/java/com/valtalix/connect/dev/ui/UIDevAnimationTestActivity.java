/*
 * Developer screen that plays flip-in animations on two reference views. Each view slides in from
 * half its width to the left while its Y rotation turns to 0, and in two of the three tests its
 * vertical stretch also relaxes from 1.15 to 1. Four other views keep fixed Y rotations of 75, 60,
 * 45 and 30 degrees. Each button builds fresh AnimatorSets when it is clicked, so the view widths
 * are read at that moment rather than in onCreate.
 */
package com.valtalix.connect.dev.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.os.Bundle;
import com.lorberia.sdk.impl.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.valtalix.connect.AbstractConnectActivity;
import com.valtalix.connect.R;

public class UIDevAnimationTestActivity extends AbstractConnectActivity {
	
	private View referenceView = null;
	private View referenceViewToo = null;
	
	private View testViewNegativeOne = null;
	private View testViewOne = null;
	private View testViewTwo = null;
	private View testViewThree = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_dev_animation);

        referenceView = findViewById(R.id.ui_dev_animation_referenceView);

        referenceViewToo = findViewById(R.id.ui_dev_animation_referenceViewToo);

        findViewById(R.id.ui_dev_animation_animateIt).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animationTestOne();
			}
		});
        
        findViewById(R.id.ui_dev_animation_animateItToo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animationTestTwo();
			}
		});
        
        findViewById(R.id.ui_dev_animation_animateEmBoth).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animationTestBoth();
			}
		});
        
        testViewNegativeOne = findViewById(R.id.ui_dev_animation_testViewNegativeOne);
        // These tilts are set once here and are never animated.
        testViewNegativeOne.setRotationY(75f);

        testViewOne = findViewById(R.id.ui_dev_animation_testViewOne);
        testViewOne.setRotationY(60f);

        testViewTwo = findViewById(R.id.ui_dev_animation_testViewTwo);
        testViewTwo.setRotationY(45f);

        testViewThree = findViewById(R.id.ui_dev_animation_testViewThree);
        testViewThree.setRotationY(30f);
        
        
	}
	



	private void animationTestOne() {
		final AnimatorSet s = new AnimatorSet();
		final ObjectAnimator rot = ObjectAnimator.ofFloat(referenceView, View.ROTATION_Y, 90f, 0f);

		// The start offset uses integer division, so a 201-pixel-wide view starts at -100.
		final ObjectAnimator pos = ObjectAnimator.ofFloat(referenceView, View.TRANSLATION_X, referenceView.getWidth()/2 * -1, 0);
		pos.setEvaluator(new TypeEvaluator<Float>() {

			@Override
			public Float evaluate(float fraction, Float startValue, Float endValue) {
				Log.d("animation", "fraction ["+fraction+"]");
				final float angle = 90f - (90f*fraction);
				Log.d("animation", "angle ["+angle+"]");
				final float offset = (float)Math.sin(Math.toRadians(angle)) * startValue;
				Log.d("animation", "offset ["+offset+"]");
				final float orig = startValue * (1-fraction);
				Log.d("animation", "orig value ["+orig+"]");
				return orig;
			}
		});
        
        Log.d("animation", "pre animation - size [" + referenceView.getWidth() + "w " + referenceView.getHeight() + "y]");

        s.playTogether(rot, pos);
        // The set's duration overrides the duration of both child animators.
        s.setDuration(1000);
        s.start();
	}

	
	
	
	private void animationTestTwo() {
		final AnimatorSet s = new AnimatorSet();
		final ObjectAnimator rot = ObjectAnimator.ofFloat(referenceViewToo, View.ROTATION_Y, -90f, 0f);
		rot.setInterpolator(new LinearInterpolator());
		final ObjectAnimator pos = ObjectAnimator.ofFloat(referenceViewToo, View.TRANSLATION_X, referenceViewToo.getWidth()/2 * -1, 0f);
		// DecelerateInterpolator(f) maps t to 1-(1-t)^(2f); at t=0.5 a factor of 0.75 gives about
		// 0.65, so the slide is mostly done while the linear rotation is only halfway.
		pos.setInterpolator(new DecelerateInterpolator(0.75f));
		// No interpolator is set, so the stretch uses the animator default.
		ObjectAnimator scaleYPart = ObjectAnimator.ofFloat(referenceViewToo, View.SCALE_Y, 1.15f, 1f);

		Log.d("animation", "pre animation - size [" + referenceViewToo.getWidth() + "w " + referenceViewToo.getHeight() + "y]");

        s.playTogether(rot, pos, scaleYPart);
        
        s.setDuration(1000);
        s.start();
	}
	

	public void animationTestBoth() {
		final AnimatorSet s = new AnimatorSet();
		final ObjectAnimator rot = ObjectAnimator.ofFloat(referenceView, View.ROTATION_Y, 90f, 0f);
		rot.setInterpolator(new LinearInterpolator());

		final ObjectAnimator pos = ObjectAnimator.ofFloat(referenceView, View.TRANSLATION_X, referenceView.getWidth()/2 * -1, 0);
		// A factor of 4/3 gives 1-(1-t)^(8/3), about 0.84 at t=0.5, which is a sharper slow-down
		// than the 0.75 used for the second view.
		pos.setInterpolator(new DecelerateInterpolator(1.3333334f));
		ObjectAnimator scaleYPart = ObjectAnimator.ofFloat(referenceView, View.SCALE_Y, 1.15f, 1f);
        
        s.playTogether(rot, pos, scaleYPart);
        s.setDuration(1000);

        
        final AnimatorSet sTwo = new AnimatorSet();
		final ObjectAnimator rotTwo = ObjectAnimator.ofFloat(referenceViewToo, View.ROTATION_Y, -90f, 0f);
		rotTwo.setInterpolator(new LinearInterpolator());

		final ObjectAnimator posTwo = ObjectAnimator.ofFloat(referenceViewToo, View.TRANSLATION_X, referenceViewToo.getWidth()/2 * -1, 0f);		
		posTwo.setInterpolator(new DecelerateInterpolator(0.75f));
		ObjectAnimator scaleYPartTwo = ObjectAnimator.ofFloat(referenceViewToo, View.SCALE_Y, 1.15f, 1f);
		

		sTwo.playTogether(rotTwo, posTwo, scaleYPartTwo);
		sTwo.setDuration(1000);

		// start both views from their rotated-out positions before playing the sets one after another
		referenceView.setRotationY(90);
		referenceViewToo.setRotationY(-90);
		
		final AnimatorSet sFinal = new AnimatorSet();
		// sTwo starts only after s ends, so the whole sequence takes about 2000 ms.
		sFinal.playSequentially(s, sTwo);
		sFinal.start();
	}


	
}
