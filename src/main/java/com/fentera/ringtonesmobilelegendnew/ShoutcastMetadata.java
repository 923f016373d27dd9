package com.fentera.ringtonesmobilelegendnew;

import java.util.Locale;

/**
 * A live stream's status as its stream server reports it on the status page (7.html).
 */
public final class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** 1 when the server has a source connected (online), 0 when offline. */
    public int online;

    private String songTitle = "";

    /** The shared empty instance; callers compare against it by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page. Its body text is "current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate, song title", where the title may hold commas.
     * Returns null when the page does not have that form.
     */
    static ShoutcastMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        String text = page;
        int bodyTag = text.toLowerCase(Locale.US).indexOf("<body");
        if (bodyTag != -1) {
            text = text.substring(text.indexOf('>', bodyTag) + 1);
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
