/*
 * One playlist entry: audio id, title, artist, album, duration in milliseconds, size in bytes and
 * file path.
 */
package com.selsatix.shalouandroid.device.info;

public class DeviceInfoMusic {
    private long musicID;
    private String musicTitle;
    private String musicArtist;
    private String musicAlbum;
    private long musicDuration;
    private long musicSize;
    private String musicPath;

    public void setMusicID(long musicID) { this.musicID = musicID; }

    public String getMusicTitle() { return musicTitle; }

    public void setMusicTitle(String musicTitle) { this.musicTitle = musicTitle; }

    public void setMusicArtist(String musicArtist) { this.musicArtist = musicArtist; }

    public void setMusicAlbum(String musicAlbum) { this.musicAlbum = musicAlbum; }

    public void setMusicDuration(long musicDuration) { this.musicDuration = musicDuration; }

    public void setMusicSize(long musicSize) { this.musicSize = musicSize; }

    public void setMusicPath(String musicPath) { this.musicPath = musicPath; }
}
