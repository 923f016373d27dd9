/*
 * Plain JUnit tests, without the Android runner, for ShoutcastMetadata.parse on status pages whose
 * body holds comma-separated values: current listeners, online flag, peak, maximum and unique
 * listeners, bitrate, then the song title. They expect a title to keep its own commas, an empty
 * title to give "", and a page whose body has a non-number or too few values to give null.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShoutcastMetadataTest {

    @Test
    public void parsesTheStatusPage() {
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>12,1,40,500,9,128,Artist, Band - Song, Part 2</body></html>");

        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        // All text after the sixth comma is the title, so "Artist, Band - Song, Part 2" stays
        // whole.
        assertEquals("Artist, Band - Song, Part 2", metadata.getSongTitle());

        ShoutcastMetadata offline = ShoutcastMetadata.parse("<body>0,0,3,100,0,0,</body>");
        assertEquals(0, offline.online);
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void rejectsAnotherPage() {
        assertNull(ShoutcastMetadata.parse("<html><body><h1>It works!</h1></body></html>"));
        assertNull(ShoutcastMetadata.parse("<body>1,1,x,100,1,128,Song</body>"));
        assertNull(ShoutcastMetadata.parse("<body>1,1,5,100</body>"));
    }
}
