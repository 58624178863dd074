/*
 * Stand-in backend server: the notification endpoint that NotificationService's socket.io client
 * connects to (namespace /notification, query userId and token), on netty-socketio. A notification
 * for a user stays queued until that user's connection acknowledges it.
 */
package com.pelnolix.stubserver;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class Notifier {
    private final Store store;
    private final String host;
    private final SocketIOServer server;
    private final SocketIONamespace namespace;
    /** userId → notifications not yet acknowledged. */
    private final Map<String, List<Map<String, String>>> pending = new LinkedHashMap<>();
    /** userId → its live connection. */
    private final Map<String, SocketIOClient> clients = new LinkedHashMap<>();

    Notifier(Store store, String host, int port) {
        this.store = store;
        this.host = host;
        // Bound on every interface, like the HTTP server; host is the name that the URL gives.
        Configuration config = new Configuration();
        config.setPort(port);
        server = new SocketIOServer(config);
        namespace = server.addNamespace("/notification");
        namespace.addConnectListener(client -> {
            String userId = client.getHandshakeData().getSingleUrlParam("userId");
            try {
                synchronized (store) {
                    store.authenticate(userId, client.getHandshakeData().getSingleUrlParam("token"));
                }
            } catch (StubServer.ApiError e) {
                client.disconnect();
                return;
            }
            List<Map<String, String>> queued;
            synchronized (this) {
                clients.put(userId, client);
                queued = new ArrayList<>(pending.getOrDefault(userId, new ArrayList<>()));
            }
            // Sent once the namespace's connect packet is out: the client drops events that come before it.
            CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> {
                for (Map<String, String> n : queued) deliver(userId, client, n);
            });
        });
        namespace.addDisconnectListener(client -> {
            synchronized (this) {
                clients.values().remove(client);
            }
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop();
    }

    String url() {
        return "http://" + host + ":" + server.getConfiguration().getPort() + "/notification";
    }

    /** Queues a notification {id, title, content, url} and sends it if the user is connected. */
    void send(String userId, String title, String content, String url) {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("id", String.valueOf(System.nanoTime()));
        n.put("title", title);
        n.put("content", content);
        n.put("url", url);
        SocketIOClient client;
        synchronized (this) {
            pending.computeIfAbsent(userId, k -> new ArrayList<>()).add(n);
            client = clients.get(userId);
        }
        StubServer.LOG.info("notification for " + userId + ": " + title + " / " + content);
        if (client != null) deliver(userId, client, n);
    }

    private void deliver(String userId, SocketIOClient client, Map<String, String> n) {
        client.sendEvent("notification", new AckCallback<String>(String.class) {
            @Override
            public void onSuccess(String result) {
                synchronized (Notifier.this) {
                    List<Map<String, String>> list = pending.get(userId);
                    if (list != null) list.remove(n);
                }
                StubServer.LOG.info("notification " + n.get("id") + " acknowledged by " + userId + ": " + result);
            }
        }, n);
    }
}
