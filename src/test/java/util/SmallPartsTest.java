/*
 * Checks FormatUtil's size text and emptiness test, and TypefaceUtil's loading of a font from
 * assets onto a TextView and a Button.
 */
package util;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void formatsSizes() {
        assertEquals("0", FormatUtil.formatSize(0));
        assertEquals("512 Byte ", FormatUtil.formatSize(512));
        // 1536 / 1024 = 1.5. Every unit result ends in a space, and zero alone has no unit.
        assertEquals("1.5 KB ", FormatUtil.formatSize(1536));
        assertEquals("2.25 MB ", FormatUtil.formatSize(2359296));
        assertTrue(FormatUtil.isEmpty(null));
        assertTrue(FormatUtil.isEmpty(""));
        // A space is not empty, so no trimming is done.
        assertFalse(FormatUtil.isEmpty(" "));
    }

    @Test
    public void appliesFontFromAssets() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        Button button = new Button(RuntimeEnvironment.getApplication());
        TypefaceUtil.applyFont(text, "nazli.ttf", RuntimeEnvironment.getApplication());
        TypefaceUtil.applyFont(button, "nazli.ttf", RuntimeEnvironment.getApplication());
        assertNotNull(text.getTypeface());
        assertNotSame(Typeface.DEFAULT, button.getTypeface());
        // Both views must end with the same paint flags after the font is applied.
        assertEquals(129, text.getPaint().getFlags());
        assertEquals(129, button.getPaint().getFlags());
        try {
            // A font file missing from assets must raise a RuntimeException.
            TypefaceUtil.applyFont(text, "missing.ttf", RuntimeEnvironment.getApplication());
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
