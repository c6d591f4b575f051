/*
 * Builds ready-made ConnectNotification views for drive, battery, download and storage-card
 * states. Each static method creates a notification on the given Activity, sets one layout as its
 * content and looks up views by id in it. Most methods give the message text the shared bold
 * typeface, and some wire cancel, refresh or view buttons to the caller's listener. Every method
 * then attaches an entry and an exit animation and returns the notification. Two animation recipes
 * recur: a fade of the content block with small 10-pixel rises of chosen children, and a 200-pixel
 * vertical slide of the whole block. Each button click forwards only the clicked view's id to
 * NotificationListener.buttonPressed.
 */
package com.valtalix.connect.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import com.lorberia.sdk.impl.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.valtalix.connect.R;

/**
 * Holds only static factory methods and one constant, with no instance state. Each call builds its
 * own views, click handlers and animator objects, so two notifications never share an animator.
 */
public class ConnectNotificationFactory {

    /**
     * Literal token that createNewDownloads swaps for the count. String.replace matches it as
     * plain text rather than as a pattern, so the braces need no escaping, and a template without
     * it is displayed unchanged.
     */
    private static final String DOWNLOADS_NUMBER_FORMAT = "{number}";

    /**
     * Receives button presses from notifications built here. buttonId is the clicked View's id, so
     * an implementation tells buttons apart by comparing it with R.id.btn_notification_cancel,
     * R.id.btn_notification_refresh or R.id.btn_notification_view.
     */
    public interface NotificationListener {
        void buttonPressed(int buttonId);
    }

    /**
     * Fade-and-rise recipe: the content block fades in over 1000 ms while the check image and the
     * message text each rise 10 pixels into place over 400 ms. Exit reverses both motions.
     */
    public static ConnectNotification createDriveConnected(Activity activity, final NotificationListener listener) {
        // A fresh notification bound to the activity passed in; nothing is cached between calls.
        ConnectNotification notification = new ConnectNotification(activity);
        // Set before any lookup, because every id used below has to exist in this layout.
        notification.setContentView(R.layout.wfd_notification_drive_connected);
        // The cast assumes this id names a TextView in the layout. A missing id gives null, and
        // the setTypeface call then throws NullPointerException.
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_connected_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        // The fades animate this container as a whole, while the translation animators move
        // individual children.
        View root = notification.findViewById(R.id.notification_content);

        // Opacity goes from 0 to 1 over 1000 ms and slows toward the end.
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // OvershootInterpolator carries the value past its target before settling. The image
        // starts 10 pixels low, rises briefly above its resting place (translationY below 0) and
        // returns to 0.
        ObjectAnimator imgAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.img_notification_connected_check), "translationY", 10f, 0f);
        imgAnimIn.setDuration(400);
        imgAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_connected_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        // playTogether starts all three at once and the set lasts as long as its longest child.
        // The 400 ms rises therefore finish while the 1000 ms fade is still running.
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, imgAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        // Exit mirrors entry. Because explicit start values are given, the out-animators put the
        // views at alpha 1 and offset 0 when they begin, whatever state the views were left in.
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator imgAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.img_notification_connected_check), "translationY", 0f, 10f);
        imgAnimOut.setDuration(400);
        // The overshoot also applies on the way out: the view sinks past 10 pixels and then
        // settles back to 10.
        imgAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_connected_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, imgAnimOut, txtAnimOut);
        // In and out are separate AnimatorSets because each direction has its own start values,
        // end values and interpolators.
        notification.setOutAnimator(animsOut);

        return notification;
    }

    /**
     * Adds cancel and refresh buttons that forward their ids to the listener, then applies the
     * same fade-and-rise timings as createDriveConnected. Here the cancel button and the message
     * text are the children that rise.
     */
    public static ConnectNotification createDriveNotConnected(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        // Logs at error level under the SDIN tag on every call. The cancel handler below also logs
        // the listener reference on every click.
        Log.e("SDIN", "createDriveNotConnected");
        notification.setContentView(R.layout.wfd_notification_drive_not_connected);
        // Each anonymous handler captures the final listener parameter. The null check runs at
        // click time, so a null listener turns clicks into no-ops while the buttons stay
        // clickable.
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("SDIN", "onClick listener = " + listener);
                // v is the tapped button, so the id passed on here is
                // R.id.btn_notification_cancel.
                if (listener != null) listener.buttonPressed(v.getId());

            }
        });
        notification.findViewById(R.id.btn_notification_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same forwarding as cancel; here buttonId is R.id.btn_notification_refresh.
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });

        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_not_connected_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // This animator moves the cancel button. The refresh button gets no translation of its own
        // in either set.
        ObjectAnimator imgAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        imgAnimIn.setDuration(400);
        imgAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_not_connected_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, imgAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        // Mirrors the entry move: the cancel button sinks 10 pixels with overshoot while the block
        // fades out over 1000 ms.
        ObjectAnimator imgAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        imgAnimOut.setDuration(400);
        imgAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_not_connected_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, imgAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;
    }
    
    /**
     * Cancel and view buttons forward their ids. The message text keeps the layout's own typeface,
     * since this method makes no setTypeface call. The fades here take 200 ms, so the 400 ms child
     * rises set the length of each AnimatorSet.
     */
    public static ConnectNotification createCardInserted(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.notification_card_inserted);
        
        // A tap forwards R.id.btn_notification_cancel; a null listener makes it a no-op.
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });

        // The only handler in this file that sends R.id.btn_notification_view.
        notification.findViewById(R.id.btn_notification_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });

        View root = notification.findViewById(R.id.notification_content);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        // This 200 ms fade is the shortest in the file. With it the whole in-set lasts 400 ms
        // instead of 1000 ms.
        alphaIn.setDuration(200);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // Image, view button, cancel button and text all start 10 pixels low and overshoot into
        // place together.
        ObjectAnimator cardAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.img_notification_image), "translationY", 10f, 0f);
        cardAnimIn.setDuration(400);
        cardAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator viewAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_view), "translationY", 10f, 0f);
        viewAnimIn.setDuration(400);
        viewAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator cancelAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        cancelAnimIn.setDuration(400);
        cancelAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        // Five animators start at the same moment; the order of the arguments does not create a
        // sequence.
        animsIn.playTogether(alphaIn, cancelAnimIn, viewAnimIn, cardAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        // The out-fade also takes 200 ms, so the block is fully transparent at 200 ms while the
        // children keep sinking until 400 ms.
        alphaOut.setDuration(200);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cardAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.img_notification_image), "translationY", 0f, 10f);
        cardAnimOut.setDuration(400);
        cardAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator viewAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_view), "translationY", 0f, 10f);
        viewAnimOut.setDuration(400);
        viewAnimOut.setInterpolator(new OvershootInterpolator());
        // Every child that rose in also sinks out, so the two sets cover the same four views.
        ObjectAnimator cancelAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        cancelAnimOut.setDuration(400);
        cancelAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, cancelAnimOut, viewAnimOut, cardAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;

    }

    /**
     * Picks a singular or plural string resource, substitutes the count into it and slides the
     * whole content block in from 200 pixels above. No buttons are wired in this method.
     */
    public static ConnectNotification createNewDownloads(Activity activity, int numberOfDownloads, NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_new_downloads);
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_new_downloads_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        String displayText;
        // Only exactly 1 selects the singular template. A count of 0, any negative count and
        // anything above 1 use downloads_notification_plural; for example 3 selects the plural
        // form.
        if (numberOfDownloads == 1) {
            displayText = activity.getString(R.string.downloads_notification_single);
        } else {
            displayText = activity.getString(R.string.downloads_notification_plural);
        }
        // Concatenating with an empty string turns the int into decimal text. A count of 12
        // replaces every {number} in the template with 12, and -1 would insert -1.
        displayText = displayText.replace(DOWNLOADS_NUMBER_FORMAT, "" + numberOfDownloads);
        // The text is set before any animation is created, so the finished string is already in
        // place when the slide begins.
        infoText.setText(displayText);
        View root = notification.findViewById(R.id.notification_content);
        // Slide recipe: the block starts 200 pixels above its resting place and decelerates down
        // to 0 over 1000 ms. A single ObjectAnimator is passed to setInAnimator, with no
        // AnimatorSet.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(root, "translationY", -200f, 0f);
        animIn.setDuration(1000);
        animIn.setInterpolator(new DecelerateInterpolator());
        notification.setInAnimator(animIn);
        // AccelerateInterpolator makes the exit start slowly and speed up as the block moves 200
        // pixels back up. Alpha never changes in this recipe, so the block stays opaque
        // throughout.
        ObjectAnimator animOut = ObjectAnimator.ofFloat(root, "translationY", 0f, -200f);
        animOut.setDuration(1000);
        animOut.setInterpolator(new AccelerateInterpolator());
        notification.setOutAnimator(animOut);

        return notification;
    }

    /**
     * Takes no listener because nothing here is clickable. It sets the bold message font and the
     * 200-pixel slide pair used by createNewDownloads.
     */
    public static ConnectNotification createCriticalBattery(Activity activity) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_battery_critical);
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_battery_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());

        View root = notification.findViewById(R.id.notification_content);
        // translationY is measured in pixels, so this 200-pixel offset covers a different share of
        // the screen on displays with different densities.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(root, "translationY", -200f, 0f);
        animIn.setDuration(1000);
        animIn.setInterpolator(new DecelerateInterpolator());
        notification.setInAnimator(animIn);
        // The out-animator starts from offset 0 explicitly, so the block jumps to its resting
        // place before leaving even if the entry slide never finished.
        ObjectAnimator animOut = ObjectAnimator.ofFloat(root, "translationY", 0f, -200f);
        animOut.setDuration(1000);
        animOut.setInterpolator(new AccelerateInterpolator());
        notification.setOutAnimator(animOut);

        return notification;
    }

    /**
     * Uses the fade-and-rise recipe with the same 1000 ms and 400 ms timings as
     * createDriveConnected, but applied to the sd_inserted layout. No buttons are wired here.
     */
    public static ConnectNotification createSDCardInserted(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_inserted);
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_inserted_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        // A 1000 ms decelerating fade-in of the whole content block.
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // Uses img_notification_connected_check, the same id the drive-connected method animates,
        // so wfd_notification_sd_inserted needs a view with that id to give this animator a
        // target.
        ObjectAnimator imgAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.img_notification_connected_check), "translationY", 10f, 0f);
        imgAnimIn.setDuration(400);
        imgAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_inserted_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, imgAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        // The same check-image id again for the exit, so the exit and entry moves act on one view.
        ObjectAnimator imgAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.img_notification_connected_check), "translationY", 0f, 10f);
        imgAnimOut.setDuration(400);
        imgAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_inserted_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, imgAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;
    }

    /**
     * A bold message and the 200-pixel slide pair, with no buttons and no listener parameter.
     */
    public static ConnectNotification createSDCardReadOnly(Activity activity) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_readonly);
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_readonly_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());

        View root = notification.findViewById(R.id.notification_content);
        // Each method builds new animators because an ObjectAnimator is bound to a single target
        // view and cannot serve two notifications.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(root, "translationY", -200f, 0f);
        animIn.setDuration(1000);
        animIn.setInterpolator(new DecelerateInterpolator());
        notification.setInAnimator(animIn);
        ObjectAnimator animOut = ObjectAnimator.ofFloat(root, "translationY", 0f, -200f);
        // 1000 ms accelerating exit back to 200 pixels above, the reverse of the entry slide.
        animOut.setDuration(1000);
        animOut.setInterpolator(new AccelerateInterpolator());
        notification.setOutAnimator(animOut);

        return notification;
    }

    /**
     * Cancel and refresh both rise into place alongside the message text while the content fades
     * in, so each set holds four animators.
     */
    public static ConnectNotification createNoSDCard(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_none);
        // The two handlers have the same body. The listener alone decides what cancel and refresh
        // do, based on the id it receives.
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        notification.findViewById(R.id.btn_notification_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        // Styled only after both handlers are wired; the order does not matter here, because none
        // of these steps reads another's result.
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_none_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        // The fade lasts 1000 ms and the three rises 400 ms each, so this set ends at 1000 ms.
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cancelAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        cancelAnimIn.setDuration(400);
        cancelAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 10f, 0f);
        refreshAnimIn.setDuration(400);
        refreshAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_none_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        // cancel, refresh and text move together; the fade on root runs on past them.
        animsIn.playTogether(alphaIn, cancelAnimIn, refreshAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        // Every child that rises on entry sinks on exit, again by 10 pixels with overshoot.
        ObjectAnimator cancelAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        cancelAnimOut.setDuration(400);
        cancelAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 0f, 10f);
        refreshAnimOut.setDuration(400);
        refreshAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_none_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, cancelAnimOut, refreshAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;
    }

    /**
     * Same structure and timings as createNoSDCard. Only the layout, wfd_notification_sd_usb, and
     * its message id differ.
     */
    public static ConnectNotification createSDCardUSB(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_usb);
        // A tap on cancel forwards R.id.btn_notification_cancel, or does nothing when the listener
        // is null.
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        // Refresh forwards R.id.btn_notification_refresh under the same null check.
        notification.findViewById(R.id.btn_notification_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_usb_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // Both buttons start 10 pixels below their resting place and overshoot upward before
        // settling at 0.
        ObjectAnimator cancelAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        cancelAnimIn.setDuration(400);
        cancelAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 10f, 0f);
        refreshAnimIn.setDuration(400);
        refreshAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_usb_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, cancelAnimIn, refreshAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cancelAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        cancelAnimOut.setDuration(400);
        cancelAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 0f, 10f);
        refreshAnimOut.setDuration(400);
        refreshAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_usb_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        // Alpha and the three sinks start together; the notification is transparent after 1000 ms.
        animsOut.playTogether(alphaOut, cancelAnimOut, refreshAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;
    }

    /**
     * Follows the same cancel, refresh and fade-and-rise pattern as createNoSDCard for
     * wfd_notification_sd_corrupt. The methods share no helper, so changing a timing means editing
     * each method separately.
     */
    public static ConnectNotification createSDCardCorrupted(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_corrupt);
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        notification.findViewById(R.id.btn_notification_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });

        // The message id differs per layout. An id from another layout would return null here and
        // fail at setTypeface.
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_corrupt_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        // Same 1000 ms decelerating fade as the other card methods.
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cancelAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        cancelAnimIn.setDuration(400);
        cancelAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 10f, 0f);
        refreshAnimIn.setDuration(400);
        refreshAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_corrupt_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, cancelAnimIn, refreshAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        // The exit starts from full opacity whatever the current alpha is.
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cancelAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        cancelAnimOut.setDuration(400);
        cancelAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 0f, 10f);
        refreshAnimOut.setDuration(400);
        refreshAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_corrupt_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, cancelAnimOut, refreshAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;
    }

    /**
     * Builds the same buttons and four-animator sets as createSDCardCorrupted, using
     * wfd_notification_sd_unsupported and its text id.
     */
    public static ConnectNotification createSDCardUnsupported(Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_unsupported);
        // Forwards the cancel button's id under the usual null check.
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        notification.findViewById(R.id.btn_notification_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });

        // Bold typeface for the unsupported-card message; the cast again requires a TextView under
        // this id.
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_unsupported_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // Cancel and refresh rise with overshoot in step with the text, while root fades over 1000
        // ms.
        ObjectAnimator cancelAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        cancelAnimIn.setDuration(400);
        cancelAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 10f, 0f);
        refreshAnimIn.setDuration(400);
        refreshAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_unsupported_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, cancelAnimIn, refreshAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        // The out-set reverses the in-set view for view: the fade goes from 1 to 0 and each child
        // sinks from 0 to 10 pixels.
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cancelAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        cancelAnimOut.setDuration(400);
        cancelAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 0f, 10f);
        refreshAnimOut.setDuration(400);
        refreshAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_unsupported_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        animsOut.playTogether(alphaOut, cancelAnimOut, refreshAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        return notification;
    }

    /**
     * Cancel and refresh forward their ids, the message gets the bold typeface, and the
     * fade-and-rise sets match those of the other card error methods.
     */
    public static ConnectNotification createSDCardUnformatted(final Activity activity, final NotificationListener listener) {
        ConnectNotification notification = new ConnectNotification(activity);
        notification.setContentView(R.layout.wfd_notification_sd_unformatted);
        notification.findViewById(R.id.btn_notification_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });
        // The refresh handler mirrors cancel; only the id sent differs.
        notification.findViewById(R.id.btn_notification_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.buttonPressed(v.getId());
            }
        });

        // Looks up the unformatted-card message text, which must exist in
        // wfd_notification_sd_unformatted.
        TextView infoText = (TextView) notification.findViewById(R.id.txt_notification_sd_unformatted_text);
        infoText.setTypeface(ConnectUIFactory.getBoldTypeface());
        View root = notification.findViewById(R.id.notification_content);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, "alpha", 0.0f, 1.0f);
        alphaIn.setDuration(1000);
        alphaIn.setInterpolator(new DecelerateInterpolator());
        // 400 ms overshoot rises for cancel and refresh, matching the text's rise below.
        ObjectAnimator cancelAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 10f, 0f);
        cancelAnimIn.setDuration(400);
        cancelAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 10f, 0f);
        refreshAnimIn.setDuration(400);
        refreshAnimIn.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimIn = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_unformatted_text), "translationY", 10f, 0f);
        txtAnimIn.setDuration(400);
        txtAnimIn.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsIn = new AnimatorSet();
        animsIn.playTogether(alphaIn, cancelAnimIn, refreshAnimIn, txtAnimIn);
        notification.setInAnimator(animsIn);

        // Because every out-animator states its start value, running this set without the entry
        // having run still animates from opaque and offset 0.
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, "alpha", 1.0f, 0.0f);
        alphaOut.setDuration(1000);
        alphaOut.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator cancelAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_cancel), "translationY", 0f, 10f);
        cancelAnimOut.setDuration(400);
        cancelAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator refreshAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.btn_notification_refresh), "translationY", 0f, 10f);
        refreshAnimOut.setDuration(400);
        refreshAnimOut.setInterpolator(new OvershootInterpolator());
        ObjectAnimator txtAnimOut = ObjectAnimator.ofFloat(notification.findViewById(R.id.txt_notification_sd_unformatted_text), "translationY", 0f, 10f);
        txtAnimOut.setDuration(400);
        txtAnimOut.setInterpolator(new OvershootInterpolator());
        AnimatorSet animsOut = new AnimatorSet();
        // Four animators start together; the set ends with the 1000 ms fade.
        animsOut.playTogether(alphaOut, cancelAnimOut, refreshAnimOut, txtAnimOut);
        notification.setOutAnimator(animsOut);

        // Nothing in this method starts an animator. Both sets are only handed to the notification
        // through setInAnimator and setOutAnimator.
        return notification;
    }

}
