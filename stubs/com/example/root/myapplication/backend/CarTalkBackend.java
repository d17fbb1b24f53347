/*
 * Stand-in for the app's App Engine backend (the CarTalkApi Cloud Endpoints service): an in-memory
 * HTTP server on loopback that answers the three calls the app makes, getPosts, createPostMsg and
 * updatePostMsg, with JSON as Endpoints sends it (int64 ids as strings, RFC 3339 dates, no "items"
 * in an empty collection). start() points the app's tasks at it through the system property
 * cartalk.rootUrl.
 */
package com.example.root.myapplication.backend;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CarTalkBackend {

    private static final String SERVICE_PATH = "/_ah/api/carTalkApi/v1/";
    private static final double EARTH_RADIUS = 6371000; // metres

    private static String rootUrl;
    // only used on the server's one dispatcher thread
    private static final List<StoredPost> posts = new ArrayList<>();

    /**
     * Starts the server once per process, sets the system property cartalk.rootUrl to its root
     * URL and returns that URL.
     */
    public static synchronized String start() throws IOException {
        if (rootUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(SERVICE_PATH, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
            rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api";
            System.setProperty("cartalk.rootUrl", rootUrl);
        }
        return rootUrl;
    }

    public static void main(String[] args) throws IOException {
        // the server's thread keeps the process running
        System.out.println("CarTalkApi backend at " + start() + " (run the app with -Dcartalk.rootUrl=" + rootUrl + ")");
    }

    // path: <method>/<parameter>/<parameter>/...
    private static void answer(HttpExchange exchange) throws IOException {
        String[] params = exchange.getRequestURI().getRawPath().substring(SERVICE_PATH.length()).split("/");
        for (int i = 0; i < params.length; i++) {
            params[i] = URLDecoder.decode(params[i].replace("+", "%2B"), "UTF-8");
        }
        String call = exchange.getRequestMethod() + " " + params[0];

        if (call.equals("GET getPosts")) {
            int timeRange = Integer.parseInt(params[1]);
            float latitude = Float.parseFloat(params[2]);
            float longitude = Float.parseFloat(params[3]);
            int distance = Integer.parseInt(params[4]);
            long now = System.currentTimeMillis();
            JsonArray items = new JsonArray();
            for (StoredPost post : posts) {
                if (now - post.date < timeRange * 60000L
                        && distance(latitude, longitude, post.latitude, post.longitude) <= distance) {
                    items.add(post.toJson());
                }
            }
            JsonObject collection = new JsonObject();
            if (items.size() > 0) {
                collection.add("items", items);
            }
            send(exchange, 200, collection);
        } else if (call.equals("POST createPostMsg")) {
            StoredPost post = new StoredPost();
            post.id = posts.size() + 1;
            post.content = params[1];
            post.latitude = Float.parseFloat(params[2]);
            post.longitude = Float.parseFloat(params[3]);
            post.userName = params[4];
            post.userId = params[5];
            post.date = System.currentTimeMillis();
            posts.add(post);
            send(exchange, 200, post.toJson());
        } else if (call.equals("PUT updatePostMsg")) {
            long id = Long.parseLong(params[1]);
            for (StoredPost post : posts) {
                if (post.id == id) {
                    post.messageCount = Integer.parseInt(params[2]);
                }
            }
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    // great-circle distance in metres (haversine)
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static class StoredPost {
        long id;
        String content;
        float latitude;
        float longitude;
        String userName;
        String userId;
        int messageCount;
        long date;

        JsonObject toJson() {
            JsonObject key = new JsonObject();
            key.addProperty("kind", "Post");
            key.addProperty("id", String.valueOf(id)); // int64 as a string, as Endpoints sends it
            JsonObject location = new JsonObject();
            location.addProperty("latitude", latitude);
            location.addProperty("longitude", longitude);
            JsonObject json = new JsonObject();
            json.add("key", key);
            json.addProperty("content", content);
            json.add("location", location);
            json.addProperty("userName", userName);
            json.addProperty("userId", userId);
            json.addProperty("messageCount", messageCount);
            json.addProperty("date", new DateTime(date).toStringRfc3339());
            return json;
        }
    }
}
