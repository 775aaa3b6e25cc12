/*
 * Stand-in for the POD service (https://pod-service.example), which can't be had here.
 * It answers POST /api/ExpressWebApi/UpdatePODImage with the form fields DeviceToken, AWBNo
 * and PodImage (Base64): it checks them, saves the image as <AWBNo>.png in its folder and
 * answers with a JSON array as the app expects.
 *
 * Start it on its own: java stubs/podservice/PodService.java <port> <folder>
 */
package podservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PodService {

    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/ExpressWebApi/UpdatePODImage", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = answer(exchange, folder).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        return server;
    }

    private static String answer(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> form = new HashMap<>();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("not a form field: " + pair);
                }
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            return "[{\"Error\":" + quote(e.getMessage()) + "}]";
        }
        String token = form.getOrDefault("DeviceToken", "");
        String awb = form.getOrDefault("AWBNo", "");
        if (token.isEmpty() || awb.isEmpty()) {
            return status("0", token.isEmpty() ? "DeviceToken is empty" : "AWBNo is empty");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(form.getOrDefault("PodImage", ""))));
        } catch (IllegalArgumentException e) {
            image = null;
        }
        if (image == null || !ImageIO.write(image, "png", new File(folder, awb + ".png"))) {
            return status("0", "PodImage is not an image");
        }
        return status("1", "POD uploaded for AWB " + awb);
    }

    private static String status(String status, String result) {
        return "[{\"Status\":\"" + status + "\",\"Result\":" + quote(result) + "}]";
    }

    private static String quote(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("POD service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", saving to " + args[1]);
    }
}
