package com.solrifen.ahmad;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that tells which commands it can take in its current state.
 */
public class AudioPlayer extends MediaPlayer {

    /**
     * Set by AudioService once the source is prepared, cleared when it is reset.
     */
    boolean prepared;

    /**
     * Only PAUSE also needs the player to be playing; every other command needs just a prepared
     * source.
     */
    public boolean supports(MediaCommands.Command command) {
        if (command == MediaCommands.Command.PAUSE) {
            return prepared && isPlaying();
        }
        return prepared;
    }

    @Override
    public void reset() {
        // Cleared on every reset, including those open and stop make.
        prepared = false;
        super.reset();
    }
}
