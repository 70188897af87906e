/*
 * Holds a playlist's id, name, three int fields, an extras string and a fixed track list, and
 * gives two ways to get one. FileHandler writes a playlist to a private app file in a fixed binary
 * order and reads it back into a new Playlist. Expander gathers tracks from four parallel arrays
 * and builds a Playlist with a copy of them. Both keep a volatile state that another thread may
 * set to CANCELLED, which stops their track loops between tracks.
 */
package com.solrifen.ahmad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public int attributes;
    public int flags;
    public int options;
    public String extras;
    /**
     * A read-only view: adding or removing through this field throws
     * UnsupportedOperationException.
     */
    public final List<Track> tracks;

    private Playlist(String id, String name, int attributes, int flags, int options,
                     String extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.attributes = attributes;
        this.flags = flags;
        this.options = options;
        this.extras = extras;
        // Wraps without copying, so whoever still holds the passed list can change what this view
        // shows; Expander.build passes a fresh copy, so later addTracks calls never reach a built
        // playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist that fileHandler has loaded.
     */
    public Playlist(FileHandler fileHandler, Context context) {
        // Needs a FileHandler whose playlist is set, by a successful load or by the
        // FileHandler(Playlist) constructor; otherwise fileHandler.playlist is null and this
        // throws NullPointerException. The new playlist shares the loaded one's track list.
        this(fileHandler.playlist.id, fileHandler.playlist.name, fileHandler.playlist.attributes,
                fileHandler.playlist.flags, fileHandler.playlist.options,
                fileHandler.playlist.extras, fileHandler.playlist.tracks);
    }

    /**
     * Reads and writes a playlist file in the app's files folder: the time it was saved, the
     * playlist's fields, then each track.
     */
    public static class FileHandler {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the track loop in load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Fields are read in exactly the order save writes them; a file that ends early throws
            // EOFException, as a three-byte file does on the first readLong, and the catch marks
            // the handler FAILED before rethrowing.
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                long savedAt = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                int attributes = in.readInt();
                int flags = in.readInt();
                int options = in.readInt();
                String extras = in.readUTF();
                List<Track> tracks = new ArrayList<>();
                // Stops after count tracks or once state becomes CANCELLED, keeping the tracks
                // read so far; a zero or negative count reads none.
                for (int count = in.readInt(); (tracks.size() < count) && !isCancelled(); ) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // timestamp and playlist change only after every read succeeds, so a failed load
                // keeps the earlier values.
                timestamp = savedAt;
                playlist = new Playlist(id, name, attributes, flags, options, extras, tracks);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancelled load stays CANCELLED, since finish only moves RUNNING to FINISHED, yet
            // its partial playlist is still stored.
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The stamp is taken before the file opens and stays even if writing then fails.
            timestamp = System.currentTimeMillis();
            // The catch also covers the flush and close done by try-with-resources, so a failure
            // while emptying the buffer still marks the handler FAILED.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // writeUTF throws NullPointerException for null and UTFDataFormatException for a
                // string encoding to over 65535 bytes, so id, name, extras and every track field
                // must be non-null and fit.
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeInt(playlist.attributes);
                out.writeInt(playlist.flags);
                out.writeInt(playlist.options);
                out.writeUTF(playlist.extras);
                // This count is what load's loop reads to know how many four-string tracks follow.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * Leaves a CANCELLED or FAILED state unchanged.
         */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }
    }

    /**
     * Builds a new playlist with the given id and name from arrays of track fields.
     */
    public static class Expander {

        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        public int attributes;
        public int flags;
        public int options;
        /**
         * Starts empty rather than null, so a built playlist can be written by FileHandler.save,
         * whose writeUTF cannot take null.
         */
        public String extras = "";
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            // Only PENDING becomes RUNNING; a FINISHED expander stays FINISHED when more tracks
            // are added, and a CANCELLED one stays CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The shortest array sets the count and extra entries in the others are ignored:
            // lengths 3, 3, 2 and 3 add two tracks.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            // A cancelled expander adds nothing, and a cancel from another thread stops the loop
            // between tracks.
            for (int i = 0; (i < count) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander still builds, with whatever tracks it gathered, and keeps its
            // CANCELLED state.
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return new Playlist(id, name, attributes, flags, options, extras,
                    new ArrayList<>(tracks));
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
