package com.solrifen.ahmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the app in Robolectric, which only records started services: creates
 * each service once, hands it every intent started for it, binds, and runs the loopers until
 * nothing is left to run. Also serves sounds from a loopback HTTP server, the stand-in for the web.
 */
final class Host implements AutoCloseable {

    /**
     * Robolectric's application, shared by every service this Host creates.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. Insertion order makes close() destroy services in the order they were
     * created.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * Increases with every delivered intent, so start ids run 1, 2, 3 across all services.
     */
    private int startId;
    private HttpServer server;

    /**
     * The running service of class cls, created on first use.
     */
    <T extends Service> T service(Class<T> cls) {
        // Created and onCreate'd only on first use. Later calls return the same instance.
        return cls.cast(services.computeIfAbsent(cls.getName(),
                name -> Robolectric.buildService(cls).create().get()));
    }

    /**
     * Destroys the service of class cls, as Android does when the app is killed; the next use
     * creates it anew.
     */
    void destroy(Class<? extends Service> cls) {
        // Removed first so that the next service() call builds a new instance. An unknown class is
        // ignored.
        Service service = services.remove(cls.getName());
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * What a client bound to cls gets: the service its ServiceBinder holds.
     */
    <T extends Service> T bind(Class<T> cls) {
        // Throws ClassCastException if onBind returns anything other than a ServiceBinder.
        return cls.cast(((ServiceBinder<?>) service(cls).onBind(new Intent(app, cls))).getService());
    }

    /**
     * Delivers the started intents and runs the loopers until all stay idle.
     */
    void run() {
        Looper main = Looper.getMainLooper();
        // 0 means work was seen on the last pass. The loop ends only after 200 ms in which nothing
        // ran, which gives worker threads, such as a download over HTTP, time to post their
        // results.
        long quietSince = 0;
        while ((quietSince == 0) || (System.currentTimeMillis() - quietSince < 200)) {
            // Checked before idling, so tasks already queued count as work.
            boolean busy = !shadowOf(main).isIdle();
            shadowOf(main).idle();
            // Intents started from within onStartCommand join the same queue and are delivered in
            // this loop too.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped, and the main looper is skipped
                // because it was idled above.
                if ((looper != main) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Catches tasks that the other loopers posted to the main looper.
            busy |= !shadowOf(main).isIdle();
            quietSince = busy ? 0 : ((quietSince == 0) ? System.currentTimeMillis() : quietSince);
            // Lets background threads run between passes.
            Thread.yield();
        }
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {
        List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        // A live list that grows as broadcasts arrive. The receiver is never unregistered.
        return seen;
    }

    /**
     * Serves body with the content type at path on loopback and returns its URL; other paths
     * answer 404.
     */
    String serve(String path, String type, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 picks a free port, and backlog 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // Contexts match by path prefix. Registering the same path twice throws
        // IllegalArgumentException.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is fixed to the body's size. For an empty body, 0 would make the response
            // chunked instead.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Destroys the services, as Android does when the app goes, and stops the server.
     */
    @Override
    public void close() {
        // The map is not cleared, so a Host is meant to be used for one test only.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        if (server != null) {
            // Stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
