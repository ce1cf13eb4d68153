/*
 * Checks that TypefaceSpan puts its typeface on a paint and fakes only the styles the paint asked
 * for that the new face lacks: bold as fake-bold text, italic as a -0.25 text skew. Both the draw
 * path and the measure path are exercised.
 */
package ads

import android.graphics.Typeface
import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypefaceSpanTest {
    /** Robolectric's Paint keeps no fake-bold flag, so this paint keeps it. */
    private class StylePaint(style: Int) : TextPaint() {
        var fakeBold = false

        init {
            typeface = Typeface.create(Typeface.SERIF, style)
        }

        override fun setFakeBoldText(fakeBoldText: Boolean) {
            fakeBold = fakeBoldText
        }
    }

    @Test
    fun fakesOnlyTheStyleTheTypefaceLacks() {
        val italic = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        val boldItalic = StylePaint(Typeface.BOLD_ITALIC)

        // The paint asked for bold italic and the span's face is italic, so only bold is faked and
        // no skew is added.
        TypefaceSpan(italic).updateDrawState(boldItalic)

        assertSame(italic, boldItalic.typeface)
        assertTrue(boldItalic.fakeBold)
        assertEquals(0f, boldItalic.textSkewX)

        val plainItalic = StylePaint(Typeface.ITALIC)
        // The paint asked for italic and plain serif lacks it, so the text is skewed by -0.25 and
        // not bolded.
        TypefaceSpan(Typeface.SERIF).updateMeasureState(plainItalic)
        assertFalse(plainItalic.fakeBold)
        assertEquals(-0.25f, plainItalic.textSkewX)
    }
}
