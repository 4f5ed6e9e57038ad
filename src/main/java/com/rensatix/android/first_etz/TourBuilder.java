/*
 * Steps are collected with addStep and onFinish. start then lays a ShowcaseOverlay over the
 * activity's decor view and shows step 0. Each showStep runs the step's before action, then in a
 * posted runnable reads the target point and either places the showcase there (first step) or
 * animates it from the previous point. The OK button moves current forward, and going past the
 * last step removes the overlay and runs the finish action. Back, when released, removes the
 * overlay and runs the finish action only if whenSkipped was set.
 */
package com.rensatix.android.first_etz;

import android.app.Activity;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alnero.target.PointProvider;
import com.alnero.util.ShowcaseBuilder;
import com.alnero.view.ShowcaseOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour of showcase steps over an activity, shown one after another. Each step's cling sits on
 * the point its PointProvider gives; the overlay's OK button moves on to the next step, and the
 * back key leaves the tour.
 */
public class TourBuilder {
    private final Activity activity;
    private final List<Step> steps = new ArrayList<Step>();

    /**
     * When null, nothing runs at the end, whatever finishWhenSkipped says.
     */
    private Runnable finishAction;
    private boolean finishWhenSkipped;

    /**
     * Created by start. showStep and end both use it, so start must run before either.
     */
    private ShowcaseOverlay overlay;
    /**
     * Index of the step on screen. The OK button asks showStep for current + 1.
     */
    private int current;
    /**
     * Point of the last step shown, null before the first one. The next step animates from it.
     */
    private Point shownPoint;

    public TourBuilder(Activity activity) {
        this.activity = activity;
    }

    public TourBuilder addStep(PointProvider target, int titleRes, int descriptionRes) {
        return addStep(target, titleRes, descriptionRes, null);
    }

    /**
     * before runs just ahead of the step, so what the step describes is in view when it shows.
     */
    public TourBuilder addStep(PointProvider target, int titleRes, int descriptionRes, Runnable before) {
        steps.add(new Step(target, titleRes, descriptionRes, before));
        return this;
    }

    /**
     * action runs after the last step; when whenSkipped is true it also runs when the tour is
     * left early with the back key.
     */
    public TourBuilder onFinish(Runnable action, boolean whenSkipped) {
        finishAction = action;
        finishWhenSkipped = whenSkipped;
        return this;
    }

    public void start() {
        overlay = new ShowcaseOverlay(activity);
        overlay.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStep(current + 1);
            }
        });
        overlay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Other keys return false, so the overlay does not consume them.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                // Back is consumed on both press and release, but the tour ends only on release,
                // so one press ends it once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    end(finishWhenSkipped);
                }

                return true;
            }
        });

        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay fills the decor view. It must hold focus for its key listener to get the
        // back key.
        overlay.requestFocus();

        showStep(0);
    }

    private void showStep(int index) {
        // Past the end, the tour finishes with the finish action. With three steps, OK on index 2
        // asks for index 3, which ends the tour. With no steps, start ends at once.
        if (index >= steps.size()) {
            end(true);
            return;
        }

        current = index;
        final Step step = steps.get(index);

        if (step.before != null) {
            step.before.run();
        }

        // The target is measured on the next turn of the main loop, after what the action changed
        // (and the newly added overlay) has been laid out.
        overlay.post(new Runnable() {
            @Override
            public void run() {
                final Point point = step.target.getPoint();

                if (shownPoint == null) {
                    overlay.setShowcaseX(point.x);
                    overlay.setShowcaseY(point.y);
                } else {
                    ShowcaseBuilder.buildShowcaseFor(overlay, shownPoint, point).start();
                }

                shownPoint = point;
                overlay.setText(step.titleRes, step.descriptionRes);
            }
        });
    }

    /**
     * Removing the overlay from its parent ends the tour. runFinishAction is true after the last
     * step, and after back only when finishWhenSkipped is set.
     */
    private void end(boolean runFinishAction) {
        ((ViewGroup) overlay.getParent()).removeView(overlay);

        if (runFinishAction && finishAction != null) {
            finishAction.run();
        }
    }

    /**
     * Fixed per step once added. before may be null.
     */
    private static final class Step {
        final PointProvider target;
        final int titleRes;
        final int descriptionRes;
        final Runnable before;

        Step(PointProvider target, int titleRes, int descriptionRes, Runnable before) {
            this.target = target;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.before = before;
        }
    }
}
