package com.velvevia.nia_daniati.lengkap_offline;

/**
 * One track of a playlist: its file, title, description and type.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String type;

    /**
     * file is a name under the app's files directory, where the player reads it.
     */
    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
