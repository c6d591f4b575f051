/*
 * Drives a music player control panel. onCreateView inflates the layout, caches every control in a
 * field and gives the rewind, play, pause and fast-forward views click listeners that only show a
 * short toast. setAudioMetadata stores a tag and posts updateDisplay through the handler;
 * updateDisplay copies title, artist and album into the text views and hides the pause button and
 * the playlist container. The view fields must already be filled by onCreateView when the posted
 * update runs, because updateDisplay dereferences them without null checks.
 */
package com.valtalix.connect.ui.devicebrowser.music;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.connect.AbstractConnectFragment;
import com.valtalix.connect.R;
import com.lorberia.sdk.data.AudioMetadataTag;

// FIXME HACK This pretty much needs to be thrown out
public class ConnectMusicPlayerControlFragment extends AbstractConnectFragment {
    /**
     * Built from the fully qualified class name, so it stays distinct from tags built the same way
     * from other class names.
     */
    public static final String FRAG_TAG = "fragment-" + ConnectMusicPlayerControlFragment.class.getName();

    // We will need the almighty handler
    private Handler handler = new Handler();

    // Internal State information
    private AudioMetadataTag audioMetadata = null;

    // Controls
    private SeekBar seekBar = null;
    /**
     * Every view field below stays null until onCreateView assigns it.
     */
    private TextView currentTimeTextView = null;
    private TextView songDurationTextView = null;
    private TextView songNameTextView = null;
    private View rewindView = null;
    private View playView = null;
    private View pauseView = null;
    private View fastForwardView = null;
    private TextView artistNameTextView = null;
    private TextView albumNameTextView = null;

    /**
     * Of these three, updateDisplay touches only playlistContainer, and it sets it INVISIBLE
     * rather than GONE, so the container still takes its space in the layout.
     */
    private ViewGroup playlistContainer = null;
    private TextView playlistNameTextView = null;
    private TextView playlistNumSongsTextView = null;

    /**
     * Static Constructor
     *
     * @return a new fragment instance
     */
    public static ConnectMusicPlayerControlFragment newInstance() {
        // No arguments bundle is attached; all later state arrives through setAudioMetadata.
        ConnectMusicPlayerControlFragment retval = null;
        retval = new ConnectMusicPlayerControlFragment();
        return retval;
    }

    /**
     * The layout is inflated with attachToRoot false because the returned view is attached by the
     * fragment machinery, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout here
        View retval = inflater.inflate(R.layout.music_player_control_fragment, container, false);

        // Grab our control
        seekBar = (SeekBar) retval.findViewById(R.id.musicPlayerControlFragment_seekBar);
        // Each cast assumes the layout declares that id with a matching widget type; a mismatch
        // throws ClassCastException here rather than later.
        currentTimeTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_currentTime);
        songDurationTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_songDuration);
        songNameTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_songTitle);
        rewindView = retval.findViewById(R.id.musicPlayerControlFragment_rewind);
        rewindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Not Implemented: Rewind", Toast.LENGTH_SHORT).show();
            }
        });
        playView = retval.findViewById(R.id.musicPlayerControlFragment_play);
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Not Implemented: Play", Toast.LENGTH_SHORT).show();
            }
        });
        pauseView = retval.findViewById(R.id.musicPlayerControlFragment_pause);
        pauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Not Implemented: Pause", Toast.LENGTH_SHORT).show();
            }
        });
        fastForwardView = retval.findViewById(R.id.musicPlayerControlFragment_fastForward);
        fastForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Not Implemented: Fast Forward", Toast.LENGTH_SHORT).show();
            }
        });
        artistNameTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_artistName);
        albumNameTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_albumName);
        playlistContainer = (ViewGroup) retval.findViewById(R.id.musicPlayerControlFragment_playlistContainer);
        playlistNameTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_playlist_playlistName);
        playlistNumSongsTextView = (TextView) retval.findViewById(R.id.musicPlayerControlFragment_playlist_numSongs);

        // Done
        return retval;
    }

    /**
     * With no metadata set this does nothing, so passing null to setAudioMetadata leaves whatever
     * text was shown before in place.
     */
    private void updateDisplay() {
        if (audioMetadata != null) {
            // Title
            songNameTextView.setText(audioMetadata.getTitle());

            // Artist
            artistNameTextView.setText(audioMetadata.getArtist());

            // Album
            albumNameTextView.setText(audioMetadata.getAlbum());

            // HACK Hide the Pause button and playlist view
            pauseView.setVisibility(View.GONE);
            // Pause is GONE, which removes it from the layout, while the playlist container is
            // only INVISIBLE and keeps its size.
            playlistContainer.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * @return the audioMetadata
     */
    public AudioMetadataTag getAudioMetadata() {
        return audioMetadata;
    }

    /**
     * @param audioMetadata
     *            the audioMetadata to set
     */
    public void setAudioMetadata(AudioMetadataTag audioMetadata) {
        // The field is written at once on the caller's thread, while the views are changed later
        // on the handler's thread.
        this.audioMetadata = audioMetadata;
        // The handler is created with the fragment, so the runnable runs on that thread's looper.
        // It reads the field when it runs, not when posted: two quick calls with tags A then B
        // both render B.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                updateDisplay();
            }
        });
    }

}
