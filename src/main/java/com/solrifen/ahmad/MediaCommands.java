package com.solrifen.ahmad;

/**
 * The commands a player may take.
 */
public final class MediaCommands {

    public enum Command {
        START, PAUSE, SEEK_TO
    }

    /**
     * Private, so the class only serves as a holder for Command.
     */
    private MediaCommands() { }
}
