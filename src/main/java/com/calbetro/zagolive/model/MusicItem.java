package com.calbetro.zagolive.model;

/**
 * A local music track for the room's music player. The playlist is stored as JSON with Gson;
 * playing is transient, so a reloaded playlist starts with nothing playing.
 */
public class MusicItem {
    private long id;
    private String title;
    private String artist;
    /** Absolute path of the audio file. */
    private String path;
    private long durationMs;
    private boolean addedToPlaylist;
    private transient boolean playing;

    public MusicItem(long id, String title, String artist, String path, long durationMs) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.durationMs = durationMs;
    }

    public String getTitle() { return title; }
    public String getArtist() { return artist; }
    public String getPath() { return path; }

    public boolean isAddedToPlaylist() { return addedToPlaylist; }
    public void setAddedToPlaylist(boolean addedToPlaylist) { this.addedToPlaylist = addedToPlaylist; }

    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
}
