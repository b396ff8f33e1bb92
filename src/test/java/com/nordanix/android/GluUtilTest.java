/*
 * Calls GluUtil's string, path and parameter helpers directly and compares their results, without
 * launching the game; the wrap test measures text with a plain Paint.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GluUtil helpers that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GluUtilTest
{
    @Test
    public void tokenizerKeepsEmptyTokensAndTakesLongDelimiters()
    {
        // Empty tokens between and after delimiters are kept, so "a,,b," gives four tokens and the
        // last one is empty.
        assertEquals(List.of("a", "", "b", ""), GluUtil.simpleTokenizer("a,,b,", ","));
        // A two-character delimiter is matched whole, so the single dot inside "0.2" stays.
        assertEquals(List.of("1", "0.2"), GluUtil.simpleTokenizer("1..0.2", ".."));
        // Empty input yields one empty token, not an empty list.
        assertEquals(List.of(""), GluUtil.simpleTokenizer("", "."));
    }

    @Test
    public void textWrapKeepsLineBreaksAndSplitsWordsWiderThanTheLine()
    {
        Paint paint = new Paint();
        // The width fits "aaaa bbbb" exactly, so "cc" moves to the next line, and the text between
        // the two newlines is kept as an empty line.
        int width = (int) paint.measureText("aaaa bbbb");
        assertEquals(List.of("aaaa bbbb", "cc", "", "dd"), GluUtil.simpleTextWrap("aaaa bbbb cc\n\ndd", width, paint));

        // A word wider than the line is cut into pieces that each fit and that rejoin to the
        // original.
        List<String> split = GluUtil.simpleTextWrap("xxxxxxxxxxxxxxxxxxxxxxxxx", width, paint);
        assertEquals("xxxxxxxxxxxxxxxxxxxxxxxxx", String.join("", split));
        for (String line : split)
            assertTrue(paint.measureText(line) <= width);
    }

    @Test
    public void replaceAllNotRegexTakesTextLiterally()
    {
        // The dot is matched as text, not as a regex wildcard.
        assertEquals("a+b+c", GluUtil.replaceAllNotRegex("a.b.c", ".", "+"));
        assertEquals("/sdcard/sd/glu/transg1", GluUtil.replaceAllNotRegex("/sdcard/glu/transg1", "/sdcard/", "/sdcard/sd/"));
        // Replaced text is not searched again, so "a-a" becomes "ab-ab".
        assertEquals("ab-ab", GluUtil.replaceAllNotRegex("a-a", "a", "ab"));
        assertEquals("/sdcard/sd/glu/transg1/transg1.big", GluUtil.getAltSDCardFilename());
    }

    @Test
    public void filePathHelpersHandleEndersAndEmptyPaths()
    {
        // Both null and a bare slash yield ".", and a trailing slash is dropped.
        assertEquals(".", GluUtil.filePathNoEnder(null));
        assertEquals(".", GluUtil.filePathNoEnder("/"));
        assertEquals("a/b", GluUtil.filePathNoEnder("a/b/"));
        assertEquals("a/b/", GluUtil.filePathWithEnder("a/b"));
        // Returns the last path component, ignoring a trailing slash.
        assertEquals("c", GluUtil.getRelativeFilename("a/b/c/"));
        assertEquals("c.big", GluUtil.getRelativeFilename("c.big"));
    }

    @Test
    public void stripCurrencyKeepsDigitsAndPeriods()
    {
        // Currency text, spaces and thousands commas go, while digits and the decimal point stay.
        assertEquals("1234.50", GluUtil.stripCurrency("US$ 1,234.50"));
    }

    @Test
    public void urlParamsSplitAtTheFirstEqualsAndFailAsAWhole()
    {
        // The repeated key keeps its later value, and b keeps everything after its first equals
        // sign.
        Hashtable<String, String> params = GluUtil.parseURLParamsAsHashtable("a=1,b=x=y,a=2");
        assertEquals(2, params.size());
        assertEquals("2", params.get("a"));
        assertEquals("x=y", params.get("b"));
        // One entry without an equals sign empties the whole table.
        assertTrue(GluUtil.parseURLParamsAsHashtable("a=1,broken").isEmpty());
        assertArrayEquals(new String[0], GluUtil.parseURLParamsAsStringArray(""));
    }
}
