/*
 * Fetches one URL to a local file on a background worker and reports each stage to local
 * listeners. Every reply echoes the request's source, destination and cache name, so a listener
 * can match it to its request. These cases each end in ERROR before any bytes are written: an
 * existing target without OVERWRITE, a status outside 2xx, or an excluded MIME type. The body is
 * then copied in 8 KiB chunks, and the cancel flag is checked between reads.
 */
package com.solrifen.ahmad;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through LocalBroadcastManager. The bytes go to a
 * ".part" file first, so a failed or cancelled download leaves nothing at TO_PATH.
 */
public class FileDownloader extends CacheIntentService {

    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName(), 0);
    }

    /**
     * A broadcast carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        broadcast(reply(request, "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // This check runs before DOWNLOADING is sent, so such a request produces only an ERROR.
        if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(request, "File exists: " + to);
            return;
        }
        File part = new File(to.getPath() + ".part");
        broadcast(reply(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Dividing by 100 keeps only the hundreds digit, so 200 and 206 pass while 304 or 404
            // fail with the server's message.
            if ((code / 100) != 2) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, and it is lowercased first.
            // "Audio/MPEG; charset=x" matches an entry "audio/mpeg", so entries must be lowercase
            // to match.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable MIME type: " + type);
                return;
            }
            // getContentLength returns -1 when the length is unknown. done then never equals
            // total, and progress goes out only every 64 KiB.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each read, so a stop takes effect after at most
                // one more chunk.
                for (int n; !cancelled && ((n = in.read(buffer)) > 0); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With total 100000, one report goes out at the first read ending at or past
                    // 65536 bytes, and another at exactly 100000.
                    if ((done == total) || (done - reported >= 65536)) {
                        reported = done;
                        broadcast(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The part file is deleted on every failed or cancelled outcome. It is renamed only
            // when the copy reached end of stream.
            if (cancelled) {
                part.delete();
                broadcast(reply(request, "CANCELLED"));
            } else if (!part.renameTo(to)) {
                part.delete();
                broadcastError(request, "Unable to write " + to);
            } else {
                // The autoplay extras are passed through only on success.
                broadcast(reply(request, "DOWNLOADED")
                        .putExtra(EXTRA + "AUTOPLAY",
                                request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT",
                                (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL or a dropped connection, removes the part
            // file and reports the exception's text.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            // The connection is released on every path, including the early error returns inside
            // the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
