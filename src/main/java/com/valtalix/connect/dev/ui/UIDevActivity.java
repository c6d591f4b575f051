/*
 * Developer screen for trying out widgets: its buttons open a progress dialog, the file browser
 * screen and the animation test screen. On creation it also paints a static percentage ring as a
 * view background and sets a RingView's fill, which onResume then replaces.
 */
package com.valtalix.connect.dev.ui;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.valtalix.connect.AbstractConnectNavDrawerActivity;
import com.valtalix.connect.R;
import com.valtalix.connect.ui.widget.ConnectProgressDialogFragment;
import com.valtalix.connect.ui.widget.RingView;

public class UIDevActivity extends AbstractConnectNavDrawerActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_dev_activity);

		findViewById(R.id.uiDev_dialog_progress).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final FragmentManager fm = UIDevActivity.this.getFragmentManager();
				final FragmentTransaction xact = fm.beginTransaction();
				
				// Any earlier dialog under the same tag is removed in the same transaction that
				// shows the new one, so repeated taps leave a single dialog; the back stack entry
				// lets Back undo the swap.
				final Fragment oldFrag = fm.findFragmentByTag(ConnectProgressDialogFragment.FRAG_TAG);
				if(oldFrag!= null) {
					xact.remove(oldFrag);
					xact.addToBackStack(null);
				}
				final DialogFragment newFrag = ConnectProgressDialogFragment.newInstance("");
				// show adds the dialog under the tag and commits the transaction built above.
				newFrag.show(xact, ConnectProgressDialogFragment.FRAG_TAG);
			}
		});
		
		findViewById(R.id.uidev_files_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fileDevActivityIntent = new Intent(UIDevActivity.this, UIDevFileBrowserActivity.class);
				UIDevActivity.this.startActivity(fileDevActivityIntent);
			}
		});
		
		findViewById(R.id.uidev_animation_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startActivityIntent = new Intent(UIDevActivity.this, UIDevAnimationTestActivity.class);
				UIDevActivity.this.startActivity(startActivityIntent);
			}
		});
		
		testStatusBarIcon();
		
		RingView ringView = (RingView)findViewById(R.id.uidev_newRing);
		ringView.setPercentage(.44f);
		
		findViewById(R.id.ui_dev_actuallyDrawRings);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final RingView ringView = (RingView)findViewById(R.id.uidev_newRing);
		// onResume runs after onCreate and again on every return to the screen, so the ring shows
		// 12% instead of the 44% set in onCreate.
		ringView.setPercentage(.12f);
	}

	private void testStatusBarIcon() {
		float pct = .598f;
		ViewGroup vg = (ViewGroup)findViewById(R.id.uidev_deviceStatusIcon_container);

		final View ringThing = findViewById(R.id.uidev_deviceStatusIcon_ringThing);

		// ArcShape angles are in degrees with 0 at three o'clock, so -90 is twelve o'clock; with
		// pct 0.598 the red arc sweeps 215.28 degrees counterclockwise and the white arc sweeps
		// 144.72 degrees clockwise, so together they close the circle.
		ShapeDrawable outerRedArc = new ShapeDrawable(new ArcShape(-90, -360 * pct));
		outerRedArc.getPaint().setColor(Color.rgb(0x80, 0x00, 0x00));
		
		ShapeDrawable outerWhiteArc = new ShapeDrawable(new ArcShape(-90, 360 * (1f-pct)));
		outerWhiteArc.getPaint().setColor(Color.WHITE);	
		
		// A LayerDrawable layer's padding insets the layers above it, so the black disc sits 10
		// pixels inside the arcs and leaves them showing as a ring.
		outerRedArc.setPadding(10, 10, 10, 10);
		
		ShapeDrawable innerRing = new ShapeDrawable(new ArcShape(0, 360));
		innerRing.getPaint().setColor(Color.BLACK);
		Drawable layers[] = {outerWhiteArc,  outerRedArc, innerRing};
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		
		ringThing.setBackgroundDrawable(layerDrawable);
	}
	
}
