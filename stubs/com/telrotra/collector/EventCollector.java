/*
 * Stands in for the analytics server: a small HTTP collector on a loopback port that accepts the
 * JSON uploads of the TelroTra replacement ({"api_key": ..., "events": [...]}), answers 200 and
 * keeps every received event in order.
 */
package com.telrotra.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventCollector {
    private final int requestedPort;
    private final List<JSONObject> events = new ArrayList<>();
    private HttpServer server;

    /** port 0 takes any free port; see getPort() once started. */
    public EventCollector(int port) {
        requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give setServer, e.g. http://127.0.0.1:PORT/ */
    public String getUrl() {
        String host = server.getAddress().getAddress().getHostAddress();
        if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + getPort() + "/";
    }

    /** A copy of the events received so far, in order. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    /** Waits until at least count events have arrived; false if the timeout passes first. */
    public synchronized boolean awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (events.size() < count) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject payload = new JSONObject(body);
                JSONArray received = payload.getJSONArray("events");
                List<JSONObject> batch = new ArrayList<>();
                for (int i = 0; i < received.length(); i++) {
                    batch.add(received.getJSONObject(i));
                }
                for (JSONObject event : batch) {
                    System.out.println("collector: " + payload.optString("api_key") + " " + event);
                }
                add(batch);
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized void add(List<JSONObject> batch) {
        events.addAll(batch);
        notifyAll();
    }
}
