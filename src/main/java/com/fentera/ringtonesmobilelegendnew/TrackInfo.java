package com.fentera.ringtonesmobilelegendnew;

/**
 * The ID3-style tags of a track. A tag the file does not carry is null.
 */
public final class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
