package ads

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Applies the given [Typeface] and fakes bold or italic where the paint's current style
 * asks for it but the typeface lacks it.
 */
class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        // Keeps the style bits the paint had that the new typeface lacks. Example: old BOLD_ITALIC
        // (3) and new ITALIC (2) give 3 and inv(2) = 1, so only bold is faked.
        val oldStyle = (paint.typeface?.style ?: 0) and typeface.style.inv()
        if (oldStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (oldStyle and Typeface.ITALIC != 0) {
            // A negative skew slants the glyphs to the right.
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}
