package com.solrifen.ahmad;

/**
 * Whether the player holds audio focus.
 */
public enum FocusState {
    /**
     * Only these two values exist; nothing records a partial or temporary loss of focus.
     */
    Focused, NoFocus
}
