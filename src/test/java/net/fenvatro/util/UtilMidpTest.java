/*
 * Tests the string helpers of UtilMidp. explode keeps empty leading, trailing and whole-string
 * pieces and returns one null piece for null. strReplace replaces every match and accepts int,
 * float or String values. The other helpers encode URLs, parse floats leniently, turn null into an
 * empty string and pull the src out of an IMG tag.
 */
package net.fenvatro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilMidpTest {

  @Test
  public void explodeKeepsEmptyPieces() {
    assertArrayEquals(new String[] {"a", "b", ""}, UtilMidp.explode("a$b$", '$'));
    assertArrayEquals(new String[] {"", "x"}, UtilMidp.explode("$x", '$'));
    assertArrayEquals(new String[] {""}, UtilMidp.explode("", '$'));
    assertArrayEquals(new String[] {null}, UtilMidp.explode(null, '$'));
    // With no separator given, explode splits on commas.
    assertArrayEquals(new String[] {"1", "2"}, UtilMidp.explode("1,2"));
  }

  @Test
  public void strReplaceReplacesEveryOccurrence() {
    assertEquals("a1b1", UtilMidp.strReplace("a!x!b!x!", "!x!", 1));
    assertEquals("lat=2.5", UtilMidp.strReplace("lat=!lat!", "!lat!", 2.5f));
    assertEquals("none", UtilMidp.strReplace("none", "!lat!", "x"));
  }

  @Test
  public void textHelpers() {
    // UTF-8 percent-encoding that keeps the characters - _ . ~. The e with an acute accent is the
    // two bytes C3 A9.
    assertEquals("a%20b%2Fc%C3%A9-_.~", UtilMidp.urlEncode("a b/c\u00e9-_.~"));
    assertEquals(0f, UtilMidp.parseFloat(null), 0f);
    // null and text that is not a number both give 0. Surrounding spaces are trimmed first.
    assertEquals(0f, UtilMidp.parseFloat("x"), 0f);
    assertEquals(2.5f, UtilMidp.parseFloat(" 2.5 "), 0f);
    assertEquals("", UtilMidp.checkString(null));
    // The tag name is matched in upper case and attributes before src are skipped. Text with no
    // IMG tag gives null.
    assertEquals("http://i.example/a.png",
        UtilMidp.getImgUrl("see <IMG class='x' src=\"http://i.example/a.png\"> here"));
    assertNull(UtilMidp.getImgUrl("no image"));
  }
}
