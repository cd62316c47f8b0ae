/*
 * Value object for text layout settings: a TextPaint, a direction heuristic, a break strategy and
 * a hyphenation frequency, built from those four values or copied from a PrecomputedText.Params.
 * equals and hashCode compare the paint by its text-affecting attributes, not by identity, so two
 * distinct TextPaint objects with the same size, scale, skew, spacing, features, flags, locales
 * and typeface count as equal.
 */
package app.member.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final int breakStrategy;
    public final int hyphenationFrequency;
    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;

    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDirection, int breakStrategy, int hyphenationFrequency) {
        // On API 29 and above the four values also go through a PrecomputedText.Params.Builder and
        // are built; the result is not stored, and the fields are set identically on every API
        // level.
        if (Build.VERSION.SDK_INT >= 29) {
            TextCompat.buildParams(TextCompat.createParamsBuilder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirection));
        }
        this.textPaint = textPaint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @Override
    public final boolean equals(Object o) {
        boolean sameTypeface;
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams other = (TextLayoutParams) o;
        if (!(this.breakStrategy == other.breakStrategy && this.hyphenationFrequency == other.hyphenationFrequency)) {
            return false;
        }
        TextPaint textPaint = this.textPaint;
        TextPaint otherPaint = other.textPaint;
        // Floats are compared with ==, so a text size of 14.0 on both paints matches; font feature
        // settings go through TextUtils.equals, which treats two nulls as equal.
        if (!(textPaint.getTextSize() == otherPaint.getTextSize() && textPaint.getTextScaleX() == otherPaint.getTextScaleX() && textPaint.getTextSkewX() == otherPaint.getTextSkewX() && textPaint.getLetterSpacing() == otherPaint.getLetterSpacing() && TextUtils.equals(textPaint.getFontFeatureSettings(), otherPaint.getFontFeatureSettings()) && textPaint.getFlags() == otherPaint.getFlags() && textPaint.isElegantTextHeight() == otherPaint.isElegantTextHeight() && textPaint.getTextLocales().equals(otherPaint.getTextLocales()))) {
            return false;
        }
        // Two null typefaces match, a null against a non-null one does not, and otherwise
        // Typeface.equals decides.
        if (textPaint.getTypeface() == null) {
            sameTypeface = otherPaint.getTypeface() == null;
        } else {
            sameTypeface = textPaint.getTypeface().equals(otherPaint.getTypeface());
        }
        if (!sameTypeface) {
            return false;
        }
        // Direction heuristics are compared by reference, so only the same instance matches.
        return this.textDirection == other.textDirection;
    }

    @Override
    public final int hashCode() {
        // Hashes every attribute equals compares except font feature settings; omitting a compared
        // attribute still gives equal objects equal hashes.
        return Objects.hash(Float.valueOf(this.textPaint.getTextSize()), Float.valueOf(this.textPaint.getTextScaleX()), Float.valueOf(this.textPaint.getTextSkewX()), Float.valueOf(this.textPaint.getLetterSpacing()), Integer.valueOf(this.textPaint.getFlags()), this.textPaint.getTextLocales(), this.textPaint.getTypeface(), Boolean.valueOf(this.textPaint.isElegantTextHeight()), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("{");
        TextPaint textPaint = this.textPaint;
        builder.append("textSize=" + textPaint.getTextSize());
        builder.append(", textScaleX=" + textPaint.getTextScaleX());
        builder.append(", textSkewX=" + textPaint.getTextSkewX());
        builder.append(", letterSpacing=" + textPaint.getLetterSpacing());
        builder.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
        builder.append(", textLocale=" + textPaint.getTextLocales());
        builder.append(", typeface=" + textPaint.getTypeface());
        // getFontVariationSettings exists only from API 26, so older devices leave that entry out.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.append(", variationSettings=" + textPaint.getFontVariationSettings());
        }
        builder.append(", textDir=" + this.textDirection);
        builder.append(", breakStrategy=" + this.breakStrategy);
        builder.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        builder.append("}");
        return builder.toString();
    }

    public TextLayoutParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }
}
