/*
 * Provides float get and set access to two animated values chosen by $r8$classId: id 0 reads and
 * writes a MaterialButton's displayed width increase, and any other id drives a
 * DeterminateDrawable's progress on a 0 to 10000 scale. Setting drawable progress also decides
 * whether its wavy amplitude should show, and it animates between flat and wavy states with an
 * amplitude animator created on first use.
 */
package com.google.android.material.button;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import co.misazo.app.MainActivity$GlowBar$$ExternalSyntheticLambda0;
import co.silento.chat.R;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.progressindicator.DeterminateDrawable;

import org.minidns.util.Hex;
import org.slf4j.helpers.Util;

public final class MaterialButton$1 extends Util {
    public final int $r8$classId;

    /**
     * super(0) passes a fixed value to the base; only the id selects behaviour.
     */
    public MaterialButton$1(int classId) {
        super(0);
        this.$r8$classId = classId;
    }

    @Override // org.slf4j.helpers.Util
    public final float getValue(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                return ((MaterialButton) obj).getDisplayedWidthIncrease();
            default:
                // Scales the 0 to 1 end fraction to the 0 to 10000 range used by setValue; for
                // example, 0.25 reads as 2500.
                return ((DeterminateDrawable) obj).activeIndicator.endFraction * 10000.0f;
        }
    }

    @Override // org.slf4j.helpers.Util
    public final void setValue(Object obj, float f) {
        switch (this.$r8$classId) {
            case 0:
                ((MaterialButton) obj).setDisplayedWidthIncrease(f);
                return;
            default:
                DeterminateDrawable determinateDrawable = (DeterminateDrawable) obj;
                // Undoes the scaling in getValue, so 2500 stores 0.25.
                determinateDrawable.activeIndicator.endFraction = f / 10000.0f;
                determinateDrawable.invalidateSelf();
                // The float is truncated toward zero for the band check, so 999.9 counts as 999
                // and falls outside the wavy band.
                int level = (int) f;
                if (determinateDrawable.baseSpec.hasWavyEffect(true)) {
                    Context context = determinateDrawable.context;
                    // The animator and both interpolators are built once and reused; the
                    // animator's own interpolator stays null, while amplitudeInterpolator is
                    // swapped below for each direction.
                    if (determinateDrawable.amplitudeAnimator == null) {
                        LinearInterpolator linearInterpolator = AnimationUtils.LINEAR_INTERPOLATOR;
                        determinateDrawable.amplitudeOnInterpolator = Hex.resolveThemeInterpolator(context, R.attr.motionEasingStandardInterpolator, linearInterpolator);
                        determinateDrawable.amplitudeOffInterpolator = Hex.resolveThemeInterpolator(context, R.attr.motionEasingEmphasizedAccelerateInterpolator, linearInterpolator);
                        determinateDrawable.amplitudeAnimator = new ValueAnimator();
                        determinateDrawable.amplitudeAnimator.setDuration(500L);
                        determinateDrawable.amplitudeAnimator.setFloatValues(0.0f, 1.0f);
                        determinateDrawable.amplitudeAnimator.setInterpolator(null);
                        determinateDrawable.amplitudeAnimator.addUpdateListener(new MainActivity$GlowBar$$ExternalSyntheticLambda0(2, determinateDrawable));
                    }
                    float levelValue = level;
                    // The wave is only shown between 10% and 90% progress
                    float targetFraction = (levelValue < 1000.0f || levelValue > 9000.0f) ? 0.0f : 1.0f;
                    float currentTarget = determinateDrawable.targetAmplitudeFraction;
                    ValueAnimator valueAnimator = determinateDrawable.amplitudeAnimator;
                    // Only a change of target moves the animator: after any running animation is
                    // cancelled, a target of 1 plays it forward over 500 ms with the on
                    // interpolator, and 0 reverses it with the off interpolator.
                    if (targetFraction != currentTarget) {
                        if (valueAnimator.isRunning()) {
                            determinateDrawable.amplitudeAnimator.cancel();
                        }
                        determinateDrawable.targetAmplitudeFraction = targetFraction;
                        if (targetFraction == 1.0f) {
                            determinateDrawable.amplitudeInterpolator = determinateDrawable.amplitudeOnInterpolator;
                            determinateDrawable.amplitudeAnimator.start();
                            return;
                        } else {
                            determinateDrawable.amplitudeInterpolator = determinateDrawable.amplitudeOffInterpolator;
                            determinateDrawable.amplitudeAnimator.reverse();
                            return;
                        }
                    }
                    // With no change and no animation running, the amplitude snaps straight to the
                    // target, so it cannot drift from it while idle.
                    if (valueAnimator.isRunning()) {
                        return;
                    }
                    determinateDrawable.activeIndicator.amplitudeFraction = targetFraction;
                    determinateDrawable.invalidateSelf();
                    return;
                }
                return;
        }
    }
}
