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
    public void readsTheStatusLine() {
        ResultItem result = getMetadataTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY> 5,1,9, 32,4,128,Artist - Song, live, part 2\n</BODY></HTML>");
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The title is everything after the sixth comma, commas and all.
        assertEquals("Artist - Song, live, part 2", result.getSongTitle());
    }

    @Test
    public void malformedLinesGiveNoResult() {
        String[] pages = {
            null,
            "",
            "<html>5,1,9,32,4,128,Song</html>",              // no body
            "<html><body>5,1,9,32,4,128,Song</html>",        // body not closed
            "<html><body></body></html>",                    // empty body
            "<html><body>5,1,9,32,4,128</body></html>",      // six fields
            "<html><body>5,on,9,32,4,128,Song</body></html>", // a field that is no number
            "<html><body>5,1,9,32,4,,Song</body></html>",    // an empty field
        };
        for (String page : pages) {
            assertNull(page, getMetadataTask.parse(page));
        }
    }
}
