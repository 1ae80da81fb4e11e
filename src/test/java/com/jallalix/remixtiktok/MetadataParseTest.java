package com.jallalix.remixtiktok;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The stream server's status line (/7.html) as getMetadataTask reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataParseTest {

    @Test
    public void theTitleKeepsItsCommasAndMalformedLinesGiveNoResult() {
        // The title is everything after the sixth comma, commas and all.
        assertEquals("Artist - Song, live, part 2",
                getMetadataTask.parse("<BODY>5,1,9,32,4,128,Artist - Song, live, part 2</BODY>").getSongTitle());
        String[] pages = {
            null,
            "<html>5,1,9,32,4,128,Song</html>",              // no body
            "<html><body>5,1,9,32,4,128</body></html>",      // six fields
            "<html><body>5,on,9,32,4,128,Song</body></html>", // a field that is no number
        };
        for (String page : pages) {
            assertNull(page, getMetadataTask.parse(page));
        }
    }
}
