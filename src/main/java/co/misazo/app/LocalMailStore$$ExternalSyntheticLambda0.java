/*
 * A single Function whose apply behaviour is picked by the $r8$classId fixed at construction. Id 0
 * maps a MessageEnvelope to its date or "", id 1 formats an Exception through
 * MainActivity.prettyError, and id 2 returns an AnnotatedMethod's full name. Every other id reads
 * a SchemeContent and returns one of its tonal palettes or a tone as a Double. Tones depend on
 * isDark, and some also on contrastLevel, variant, or the Transition$1 monochrome and fidelity
 * checks.
 */
package co.misazo.app;

import androidx.transition.Transition$1;

import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.google.android.material.color.utilities.Cam16;
import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.SchemeContent;
import com.google.android.material.color.utilities.TonalPalette;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final /* synthetic */ class LocalMailStore$$ExternalSyntheticLambda0 implements Function {
    /**
     * Chooses the branch of apply. It is final and set by either constructor, so one instance
     * always computes the same mapping.
     */
    public final /* synthetic */ int $r8$classId;

    @Override // java.util.function.Function
    public /* synthetic */ Function andThen(Function function) {
        // The chained function is built around this instance, so it still dispatches on the same
        // $r8$classId.
        return Function$_CC.$default$andThen(this, function);
    }

    @Override // java.util.function.Function
    public /* synthetic */ Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    @Override // java.util.function.Function
    public final /* synthetic */ Object apply(Object obj) {
        // Each case casts obj to the type that branch expects, so passing another type for this id
        // throws ClassCastException.
        switch (this.$r8$classId) {
            case 0: {
                NativeModels.MessageEnvelope envelope = (NativeModels.MessageEnvelope) obj;
                String date = envelope.date;
                // A null date becomes the empty string, the same fallback LocalMailStore.messages
                // uses for its newest-first sort key.
                return date != null ? date : "";
            }
            case 1:
                return MainActivity.prettyError((Exception) obj);
            case 2:
                return ((AnnotatedMethod) obj).getFullName();
            case 3:
                return ((SchemeContent) obj).neutralPalette;
            case 4: {
                SchemeContent content = (SchemeContent) obj;
                boolean monochrome = Transition$1.isMonochrome(content);
                boolean isDark = content.isDark;
                double monochromeTone = 0.0d;
                // Monochrome schemes return the extremes, 100 when dark and 0 when light. Other
                // schemes return 80 dark and 40 light.
                if (monochrome) {
                    if (isDark) {
                        monochromeTone = 100.0d;
                    }
                    return Double.valueOf(monochromeTone);
                }
                double tone = 40.0d;
                if (isDark) {
                    tone = 80.0d;
                }
                return Double.valueOf(tone);
            }
            case 5:
                return ((SchemeContent) obj).tertiaryPalette;
            case 6: {
                SchemeContent content = (SchemeContent) obj;
                boolean monochrome = Transition$1.isMonochrome(content);
                boolean isDark = content.isDark;
                // Monochrome gives 90 dark and 25 light; otherwise dark and light get 80 and 40 as
                // in case 4.
                if (monochrome) {
                    return Double.valueOf(!isDark ? 25.0d : 90.0d);
                } else if (isDark) {
                    return Double.valueOf(80.0d);
                } else {
                    return Double.valueOf(40.0d);
                }
            }
            // These seven ids return the neutral palette, the same value case 3 returns on its
            // own.
            case 7:
            case 13:
            case 18:
            case 23:
            case 25:
            case 26:
            case 28:
                return ((SchemeContent) obj).neutralPalette;
            case 8: {
                SchemeContent content = (SchemeContent) obj;
                // Dark schemes ignore contrast and always return 6.
                if (content.isDark) {
                    return Double.valueOf(6.0d);
                }
                double contrastLevel = content.contrastLevel;
                // Contrast at or below 0 gives 87. From 0 to 0.5 the fraction contrastLevel/0.5
                // goes to Cam16.lerp between 87 and 80; for example, contrast 0.25 passes 0.5.
                // From 0.5 to 1 the fraction (contrastLevel-0.5)/0.5 is used between 80 and 75.
                // Contrast of 1 or more gives 75.
                if (contrastLevel <= -1.0d) {
                    return Double.valueOf(87.0d);
                } else if (contrastLevel < 0.0d) {
                    return Double.valueOf(87.0d);
                } else if (contrastLevel < 0.5d) {
                    return Double.valueOf(Cam16.lerp(87.0d, 80.0d, (contrastLevel - 0.0d) / 0.5d));
                } else {
                    return Double.valueOf(contrastLevel < 1.0d ? Cam16.lerp(80.0d, 75.0d, (contrastLevel - 0.5d) / 0.5d) : 75.0d);
                }
            }
            case 9:
                return ((SchemeContent) obj).neutralVariantPalette;
            case 10:
                return Double.valueOf(((SchemeContent) obj).isDark ? 80.0d : 30.0d);
            case 11:
                return ((SchemeContent) obj).primaryPalette;
            case 12:
                return Double.valueOf(((SchemeContent) obj).isDark ? 30.0d : 90.0d);
            case 14: {
                SchemeContent content = (SchemeContent) obj;
                boolean isDark = content.isDark;
                double contrastLevel = content.contrastLevel;
                if (isDark) {
                    // This uses the same piecewise contrast steps as case 8 in each mode. Dark
                    // passes 10, 11 and 12 as the endpoints at contrast 0, 0.5 and 1. Light passes
                    // 96 and 96 up to 0.5, then 96 and 95 up to 1.
                    if (contrastLevel <= -1.0d) {
                        return Double.valueOf(10.0d);
                    } else if (contrastLevel < 0.0d) {
                        return Double.valueOf(10.0d);
                    } else if (contrastLevel < 0.5d) {
                        return Double.valueOf(Cam16.lerp(10.0d, 11.0d, (contrastLevel - 0.0d) / 0.5d));
                    } else if (contrastLevel < 1.0d) {
                        return Double.valueOf(Cam16.lerp(11.0d, 12.0d, (contrastLevel - 0.5d) / 0.5d));
                    } else {
                        return Double.valueOf(12.0d);
                    }
                } else if (contrastLevel <= -1.0d) {
                    return Double.valueOf(96.0d);
                } else {
                    if (contrastLevel < 0.0d) {
                        return Double.valueOf(96.0d);
                    }
                    if (contrastLevel < 0.5d) {
                        return Double.valueOf(Cam16.lerp(96.0d, 96.0d, (contrastLevel - 0.0d) / 0.5d));
                    }
                    return Double.valueOf(contrastLevel < 1.0d ? Cam16.lerp(96.0d, 95.0d, (contrastLevel - 0.5d) / 0.5d) : 95.0d);
                }
            }
            case 15:
                return ((SchemeContent) obj).secondaryPalette;
            case 16: {
                SchemeContent content = (SchemeContent) obj;
                boolean isDark = content.isDark;
                double tone = !isDark ? 90.0d : 30.0d;
                // Variant 1 has fixed tones, 85 light and 30 dark, and skips the fidelity search.
                if (content.variant == 1) {
                    return !isDark ? Double.valueOf(85.0d) : Double.valueOf(30.0d);
                } else if (!Transition$1.isFidelity(content)) {
                    return Double.valueOf(tone);
                } else {
                    TonalPalette palette = content.secondaryPalette;
                    double hue = palette.hue;
                    double chroma = palette.chroma;
                    boolean darkScheme = content.isDark;
                    Hct closest = Hct.from(hue, chroma, tone);
                    double maxChroma = closest.chroma;
                    // The tone is searched only when the color at the base tone has less chroma
                    // than the secondary palette. Light schemes step the tone down by 1 and dark
                    // schemes step it up by 1.
                    if (maxChroma < chroma) {
                        // Step the tone until the palette reaches the desired chroma or stops gaining it
                        while (closest.chroma < chroma) {
                            tone += !darkScheme ? -1.0d : 1.0d;
                            Hct candidate = Hct.from(hue, chroma, tone);
                            double candidateChroma = candidate.chroma;
                            // The loop stops when a step gives less chroma than the best seen so
                            // far, or lands within 0.4 of the target. The returned value is the
                            // tone reached when the loop exits, including the step that triggered
                            // the break.
                            if (maxChroma > candidateChroma || Math.abs(candidateChroma - chroma) < 0.4d) {
                                break;
                            }
                            // closest keeps the candidate whose chroma is nearest the target, and
                            // the loop condition checks it each time.
                            if (Math.abs(candidate.chroma - chroma) < Math.abs(closest.chroma - chroma)) {
                                closest = candidate;
                            }
                            maxChroma = Math.max(maxChroma, candidate.chroma);
                        }
                    }
                    return Double.valueOf(tone);
                }
            }
            case 17:
                return Double.valueOf(((SchemeContent) obj).isDark ? 6.0d : 98.0d);
            case 19:
                return Double.valueOf(((SchemeContent) obj).isDark ? 100.0d : 0.0d);
            case 20:
                return Double.valueOf(((SchemeContent) obj).isDark ? 0.2d : 0.12d);
            case 21:
                return ((SchemeContent) obj).primaryPalette;
            case 22: {
                SchemeContent content = (SchemeContent) obj;
                boolean fidelity = Transition$1.isFidelity(content);
                boolean isDark = content.isDark;
                // Fidelity schemes reuse the source color's own tone. Variant 1 gives 85 dark and
                // 25 light; any other variant gives 30 dark and 90 light.
                if (fidelity) {
                    return Double.valueOf(content.sourceColorHct.tone);
                } else if (content.variant == 1) {
                    return Double.valueOf(!isDark ? 25.0d : 85.0d);
                } else {
                    return Double.valueOf(!isDark ? 90.0d : 30.0d);
                }
            }
            case 24:
                return Double.valueOf(((SchemeContent) obj).isDark ? 6.0d : 98.0d);
            case 27: {
                SchemeContent content = (SchemeContent) obj;
                boolean isDark = content.isDark;
                double contrastLevel = content.contrastLevel;
                // These are the case 8 contrast steps with other endpoints: dark goes 17, 21, 25
                // and light goes 92, 88, 85 at contrast 0, 0.5 and 1.
                if (isDark) {
                    if (contrastLevel <= -1.0d) {
                        return Double.valueOf(17.0d);
                    } else if (contrastLevel < 0.0d) {
                        return Double.valueOf(17.0d);
                    } else if (contrastLevel < 0.5d) {
                        return Double.valueOf(Cam16.lerp(17.0d, 21.0d, (contrastLevel - 0.0d) / 0.5d));
                    } else if (contrastLevel < 1.0d) {
                        return Double.valueOf(Cam16.lerp(21.0d, 25.0d, (contrastLevel - 0.5d) / 0.5d));
                    } else {
                        return Double.valueOf(25.0d);
                    }
                } else if (contrastLevel <= -1.0d) {
                    return Double.valueOf(92.0d);
                } else {
                    if (contrastLevel < 0.0d) {
                        return Double.valueOf(92.0d);
                    }
                    if (contrastLevel < 0.5d) {
                        return Double.valueOf(Cam16.lerp(92.0d, 88.0d, (contrastLevel - 0.0d) / 0.5d));
                    }
                    return Double.valueOf(contrastLevel < 1.0d ? Cam16.lerp(88.0d, 85.0d, (contrastLevel - 0.5d) / 0.5d) : 85.0d);
                }
            }
            // Any id without its own case, meaning negatives or 29 and above, returns 90 for dark
            // and 10 for light.
            default:
                return Double.valueOf(((SchemeContent) obj).isDark ? 90.0d : 10.0d);
        }
    }

    /**
     * The id is not range-checked, so a value outside 0 to 28 reaches the default branch of apply.
     */
    public /* synthetic */ LocalMailStore$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    public /* synthetic */ LocalMailStore$$ExternalSyntheticLambda0(int i, Object o) {
        this.$r8$classId = i;
    }
}
