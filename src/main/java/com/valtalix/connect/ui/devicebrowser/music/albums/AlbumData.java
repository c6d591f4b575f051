/*
 * Serializable holder for an album's song list and artist name. The album name is generated from a
 * static counter rather than supplied by the caller.
 */
package com.valtalix.connect.ui.devicebrowser.music.albums;

import com.valtalix.connect.ui.devicebrowser.music.songs.SongData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data holder for albums.
 */
public class AlbumData implements Serializable {

    private static final long serialVersionUID = -1963023069420213738L;

    /**
     * Shared by every instance: the first album built is "Album 0", the next "Album 1", and so on.
     * Because it is static, it is not part of the serialized state.
     */
    private static int albums = 0;
    private String albumName;
    private ArrayList<SongData> songs;

    private String artistName;

    public AlbumData(ArrayList<SongData> songs, String artistName) {

        albumName = "Album " + albums++;
        this.artistName = artistName;
        setSongs(songs);

    }

    public String getAlbumName() {
        return albumName;
    }

    /**
     * @return the songs
     */
    public ArrayList<SongData> getSongs() {
        return songs;
    }

    /**
     * @param songs the songs to set
     */
    public void setSongs(ArrayList<SongData> songs) {
        // Keeps the caller's list reference as given.
        this.songs = songs;
    }

    /**
     * A null song list counts as 0 songs rather than throwing.
     */
    public int getNumSongs() {
        int num = 0;

        if (songs != null) {

            num = songs.size();
        }

        return num;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }
}
