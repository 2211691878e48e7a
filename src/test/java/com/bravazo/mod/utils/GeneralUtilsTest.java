/*
 * Checks that insertEmoji swaps each known :name: for its numeric HTML entity, and that the name
 * and code arrays have the same length.
 */
package com.bravazo.mod.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeneralUtilsTest {

    @Test
    public void emojiNamesBecomeTheirOwnEntities() {
        assertEquals(GeneralUtils.emojiArray.length, GeneralUtils.emojiHexArray.length);
        assertEquals("ok &#128557; &#11088; &#128373; &#127774;",
                GeneralUtils.insertEmoji("ok :sob: :star: :secret: :sun:"));
    }
}
