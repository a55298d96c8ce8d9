/*
 * Serves two loopback HTTP routes: /2.0/ parses the query and answers JSON, and /art/N returns the
 * Nth stored image. Unlike the real Last.fm API, which requires an api_key, it ignores the key and
 * any format parameter, and it answers every method other than album.getinfo with the same
 * album-not-found error, always with status 200.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Last.fm web API, on this machine. It answers album.getinfo for the albums it is
 * given, listing one "mega" image that it serves itself; other albums get Last.fm's error answer.
 * Point the app's lastfm_base_url setting at {@link #baseUrl()}.
 * Run: java LastFmServer.java PORT "ARTIST|ALBUM=image.png" ...
 */
public class LastFmServer {
    private final HttpServer server;
    private final Map<String, Integer> albums = new HashMap<>();
    private final List<byte[]> images = new ArrayList<>();

    public LastFmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/2.0/", this::albumInfo);
        server.createContext("/art/", this::image);
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/2.0/";
    }

    public void addAlbum(String artist, String album, byte[] image) {
        albums.put(artist + "|" + album, images.size());
        images.add(image);
    }

    public void stop() {
        server.stop(0);
    }

    private void albumInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String key = query.get("artist") + "|" + query.get("album");
        String json;
        if (!"album.getinfo".equals(query.get("method")) || !albums.containsKey(key)) {
            json = "{\"error\":6,\"message\":\"Album not found\"}";
        } else {
            String url = "http://localhost:" + server.getAddress().getPort() + "/art/" + albums.get(key);
            json = "{\"album\":{\"name\":" + quote(query.get("album")) + ",\"artist\":" + quote(query.get("artist"))
                    + ",\"image\":[{\"#text\":\"\",\"size\":\"small\"},{\"#text\":" + quote(url) + ",\"size\":\"mega\"}]}}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String index = exchange.getRequestURI().getPath().substring("/art/".length());
        try {
            send(exchange, 200, "image/png", images.get(Integer.parseInt(index)));
        } catch (RuntimeException e) {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LastFmServer server = new LastFmServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] album = args[i].split("=", 2);
            String[] names = album[0].split("\\|", 2);
            server.addAlbum(names[0], names[1], Files.readAllBytes(Paths.get(album[1])));
        }
        System.out.println("Last.fm stand-in at " + server.baseUrl());
    }
}
