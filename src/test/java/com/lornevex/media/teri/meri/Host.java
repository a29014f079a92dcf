/*
 * Stands in for what a device does by itself under Robolectric. Work that the app hands to
 * services, to a service's own looper or to the main looper runs only when these helpers are
 * called. Tests therefore call runStartedServices or finish after each action, and use idleUntil
 * where a plain thread such as TrackInfoRequest must finish first. serveStubs and baseUrl give a
 * loopback HTTP host whose URLs tests feed to the app.
 */
package com.lornevex.media.teri.meri;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to its caller: running the services that the app
 * starts, waiting for the app's own threads, and a local audio host serving stubs/.
 */
final class Host {
    private Host() {
    }

    /**
     * Runs each service that the app has started, in order, until none is left.
     */
    static void runStartedServices() throws Exception {
        Intent intent;
        // Services that a running service starts join the queue, so the loop ends only when a
        // whole pass starts nothing new.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent gets a fresh instance with start id 1. finish runs before destroy, so
            // the queued work runs while the instance still exists.
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            finish(controller.get());
            controller.destroy();
        }
    }

    /**
     * Waits for the work that a service has queued on its own thread, then for what it posted.
     */
    static void finish(Service service) {
        // The service's own looper is read from the private mServiceLooper field, and idling it
        // runs every queued intent.
        if (service instanceof IntentService) shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 500 rounds with a 10 ms sleep each, about 5 seconds. On timeout it
        // returns quietly and leaves the caller's assertions to report the failure.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
    }

    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent without categories matches any filter, and adding the default category lets
        // broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on LocalBroadcastManager, so only in-process broadcasts are
        // recorded, in the order they are delivered.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Serves the files of stubs/ as audio on 127.0.0.1, any *.html path as an HTML page, and 404
     * for anything else.
     */
    static HttpServer serveStubs() throws IOException {
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("stubs", path);
            int status = 200;
            String type = "audio/mpeg";
            byte[] body;
            // The .html check comes first, so any such path gets the page whether or not a
            // matching file exists.
            if (path.endsWith(".html")) {
                type = "text/html";
                body = "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                type = "text/plain";
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
