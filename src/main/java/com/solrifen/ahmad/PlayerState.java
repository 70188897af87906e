package com.solrifen.ahmad;

/**
 * The states the player passes through.
 */
public enum PlayerState {
    /**
     * Constant order fixes ordinal() and compareTo(); reordering changes both.
     */
    Stopped, Preparing, Playing, Paused
}
