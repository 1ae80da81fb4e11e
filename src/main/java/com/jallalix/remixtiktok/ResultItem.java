package com.jallalix.remixtiktok;

/**
 * Track info from a metadata task: a stream server's status line, or a file's tags.
 */
public class ResultItem {

    private static final ResultItem EMPTY = new ResultItem();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbps.
     */
    public int bitrate;
    String songTitle = "";

    /**
     * Never null: "" when there is no title.
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * The one shared empty result. Callers compare with ==.
     */
    public static ResultItem empty() {
        return EMPTY;
    }
}
