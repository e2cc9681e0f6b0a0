package com.dormeria.layangdungorestu;

/**
 * One track of a playlist.
 */
public class AudioItem {
    // The track's file name in the app's assets
    public final String fileName;
    public final String title;
    public final String description;
    // The track type name
    public final String type;

    /**
     * Every field is set once here. None is checked for null.
     */
    public AudioItem(String fileName, String title, String description, String type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
