package com.solrifen.ahmad;

/**
 * Holds the app's generated resource arrays under the names the widgets use.
 */
final class AppResources {

    static final class Styleable {
        /**
         * Index 0: the slide duration in milliseconds.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
