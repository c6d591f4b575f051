package com.valtalix.connect.ui.devicebrowser.music;

import com.lorberia.sdk.data.AudioMetadataTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class handles generating random music structures for our Hack Viewer
 */
public class HackMusicFileGenerator {
    /**
     * One shared fallback tag, returned for every path that cannot be resolved.
     */
    private static final AudioMetadataTag UNKNOWN_AUDIO_METADATA = new AudioMetadataTag("/hack", "Unknown Title",
            "Unknown Artist", "Unknown Album", "1812");
    /**
     * Unseeded, so each process builds a different library.
     */
    private static Random rando = new Random();
    private static Object INSTANCE_LOCK = new Object();
    private static HackMusicFileGenerator INSTANCE = null;
    private static List<AudioMetadataTag> musicList = null;

    /**
     * Hide the constructor
     */
    protected HackMusicFileGenerator() {

    }

    /**
     * Singleton getter
     *
     * @return the shared instance
     */
    public final static HackMusicFileGenerator getInstance() {
        // The list is built once under the lock together with the instance. The instance methods
        // read the static musicList, which is null until getInstance has run.
        synchronized (INSTANCE_LOCK) {
            if (INSTANCE == null) {
                INSTANCE = new HackMusicFileGenerator();
                musicList = generateMusicList();
            }
            return INSTANCE;
        }
    }

    private static List<AudioMetadataTag> generateMusicList() {
        List<AudioMetadataTag> retval = new ArrayList<AudioMetadataTag>();
        // 5 to 19 artists, 1 to 5 albums each, 5 to 14 songs per album: from 5*1*5 = 25 up to
        // 19*5*14 = 1330 tags.
        int numArtists = rando.nextInt(15) + 5;
        for (int i = 0; i < numArtists; i++) {
            String newArtist = "Artist " + i;
            int numAlbums = rando.nextInt(5) + 1;
            for (int j = 0; j < numAlbums; j++) {
                // Album names restart at "Album 0" for every artist, so an album is identified
                // only by artist plus album name.
                String newAlbum = "Album " + j;
                int numSongs = rando.nextInt(10) + 5;
                for (int k = 0; k < numSongs; k++) {
                    // 65 is 'A', so the prefix is an uppercase letter A to Z, giving titles such
                    // as "Q Song 3". Titles can repeat across albums, but the artist and album
                    // segments keep paths unique.
                    char ch = (char) (rando.nextInt(26) + 65);
                    String newSong = ch + " Song " + k;
                    String hackPath = generateHackSongFileUri(newArtist, newAlbum, newSong);
                    AudioMetadataTag newTag = new AudioMetadataTag(hackPath, newSong, newArtist, newAlbum, "2014");
                    retval.add(newTag);
                }
            }
        }
        return retval;
    }

    /**
     * Generates a file path for an audio file
     *
     * @param artistName
     * @param albumName
     * @param songName
     * @return the generated path
     */
    public static final String generateHackSongFileUri(String artistName, String albumName, String songName) {
        // Names must not contain '/', or the path gains segments and generateHackSongMetadata
        // splits it differently.
        return "/hack/" + artistName + "/" + albumName + "/" + songName;
    }

    /**
     * Generates a metadata tag from a hack path with the format /hack/artistName/albumName/songName
     *
     * @param path
     * @return the unknown metadata tag if it's a bad file, otherwise, the metadata tag
     */
    public static final AudioMetadataTag generateHackSongMetadata(String path) {
        AudioMetadataTag retval = null;

        // Check the easy scenario
        if ((path == null) || (path.trim().length() == 0)) {
            retval = UNKNOWN_AUDIO_METADATA;
        } else {
            // Clean it up
            String tempPath = path.trim();

            // Make sure it begins with /hack
            if (!tempPath.startsWith("/hack/")) {
                retval = UNKNOWN_AUDIO_METADATA;
            } else {
                // Naive Parsing
                tempPath = tempPath.substring(6); // Remove /hack/
                // Six characters is the length of "/hack/". Only the first three segments are
                // used, so "/hack/a/b/c/d" gives artist a, album b, song c. split drops trailing
                // empty strings, so "/hack/a/b/" yields two segments and falls back. The tag keeps
                // the original, untrimmed path.
                String[] pathArray = tempPath.split("/");

                // Make sure we have a minimum array
                if ((pathArray == null) || (pathArray.length < 3)) {
                    retval = UNKNOWN_AUDIO_METADATA;
                } else {
                    // Break for ease
                    String artist = pathArray[0];
                    String album = pathArray[1];
                    String song = pathArray[2];

                    // Build the metadata tag
                    retval = new AudioMetadataTag(path, song, artist, album, "2014");
                }
            }
        }

        // Done
        return retval;
    }

    /**
     * @return the musicList
     */
    public List<AudioMetadataTag> getMusicList() {
        return musicList;
    }

    /**
     * Finds the matching song metadata from our generated/hack list
     *
     * @param path
     * @return the audio metadata for the song or a stock metadata object
     */
    public AudioMetadataTag getSongMetadataForHackPath(String path) {
        AudioMetadataTag retval = null;

        // Check Easy
        if ((path == null) || (path.trim().length() == 0)) {
            retval = UNKNOWN_AUDIO_METADATA;
        } else if (path.trim().startsWith("/hack/")) {
            // Naive Search
            for (AudioMetadataTag metadata : musicList) {
                // Exact, case-sensitive match on the untrimmed path. A path with surrounding
                // spaces passes the prefix check above but matches nothing, so it gets the
                // fallback. This is a linear scan over up to 1330 entries.
                if (path.equals(metadata.getFilePath())) {
                    retval = metadata;
                    break;
                }
            }

            // Default
            if (retval == null) {
                retval = UNKNOWN_AUDIO_METADATA;
            }
        } else {
            // Not Like Us
            retval = UNKNOWN_AUDIO_METADATA;
        }

        // Done
        return retval;
    }

    /**
     * Gets all the songs by a specific artist
     *
     * @param artistName
     * @return the matching songs
     */
    public List<AudioMetadataTag> getMusicListByArtist(String artistName) {
        // Always returns a new list, empty for a null artist or no match.
        List<AudioMetadataTag> retval = new ArrayList<AudioMetadataTag>();

        // Naive loop
        if (artistName != null) {
            for (AudioMetadataTag metadata : musicList) {
                if (artistName.equals(metadata.getArtist())) {
                    retval.add(metadata);
                }
            }
        }

        return retval;
    }

    /**
     * Gets all the songs on a specific album
     *
     * @param artistName
     * @param albumName
     * @return the matching songs
     */
    public List<AudioMetadataTag> getMusicListByAlbum(String artistName, String albumName) {
        List<AudioMetadataTag> retval = new ArrayList<AudioMetadataTag>();

        // Naive loop
        if (albumName != null) {
            for (AudioMetadataTag metadata : musicList) {
                // artistName must be non-null whenever albumName is, since only albumName is
                // checked.
                if (artistName.equals(metadata.getArtist()) && (albumName.equals(metadata.getAlbum()))) {
                    retval.add(metadata);
                }
            }
        }

        return retval;
    }

    /**
     * Gets the total number of songs loaded
     *
     * @return the song count
     */
    public int getTotalNumSongs() {
        return musicList.size();
    }
}
