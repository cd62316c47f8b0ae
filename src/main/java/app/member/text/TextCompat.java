/*
 * Static wrappers around platform calls: a decoding source for the splash logo raw resource, a
 * PrecomputedText parameter builder, endless looping for an animated image, and a builder build
 * call used by TextLayoutParams.
 */
package app.member.text;

import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.text.PrecomputedText;
import android.text.TextPaint;

import app.member.client.R;

public abstract class TextCompat {
    public static ImageDecoder.Source createImageSource(Resources resources) {
        return ImageDecoder.createSource(resources, R.raw.splash_logo);
    }

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void setInfiniteRepeat(AnimatedImageDrawable animatedImageDrawable) {
        // A repeat count of -1 is AnimatedImageDrawable.REPEAT_INFINITE, so the animation loops
        // until stopped.
        animatedImageDrawable.setRepeatCount(-1);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
