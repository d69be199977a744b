// Stand-in for the S71 camera, which is not here: a small camera in the same JVM, on the address
// that s71.host names, answering what CameraProtocol sends: JSON messages on the control port,
// the media folder over HTTP on port 80 and the live stream's RTSP replies on port 554.
package com.vellatec.aees71;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

final class S71Camera {
    private static final String FOLDER = "/tmp/fuse_d/DCIM/100MEDIA";
    private static final String MEDIA_PATH = "/DCIM/100MEDIA/";
    private static boolean running;

    /** One camera runs per JVM; tests may put files of their own in its media folder. */
    static final Map<String, byte[]> media = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private int session;
    private int lastToken;
    private boolean recording;
    private boolean streaming;

    private interface Connection { void serve(Socket socket) throws IOException; }

    /** Starts the camera once for this JVM. */
    static synchronized void start() throws IOException {
        if (running) return;
        S71Camera camera = new S71Camera();
        InetAddress host = InetAddress.getByName(CameraProtocol.HOST);
        listen(new ServerSocket(CameraProtocol.PORT, 50, host), camera::control);
        listen(new ServerSocket(554, 50, host), camera::rtsp);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/", camera::http);
        http.start();
        running = true;
    }

    private static void listen(ServerSocket server, Connection connection) {
        daemon(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    daemon(() -> { try (client) { connection.serve(client); } catch (IOException ignored) {} });
                }
            } catch (IOException ignored) {}
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "S71-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void control(Socket socket) throws IOException {
        Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
        OutputStream out = socket.getOutputStream();
        for (String message; (message = readObject(in)) != null; ) {
            String reply = answer(number(message, "msg_id"), number(message, "token"), text(message, "param"), text(message, "type"));
            out.write(reply.getBytes(UTF_8));
            out.flush();
        }
    }

    /** Cuts one JSON object out of the stream by its brace depth outside strings. */
    private static String readObject(Reader in) throws IOException {
        StringBuilder object = new StringBuilder();
        int depth = 0; boolean quoted = false;
        for (int c; (c = in.read()) != -1; ) {
            if (depth == 0 && c != '{') continue;
            object.append((char) c);
            if (quoted) {
                if (c == '\\') object.append((char) in.read());
                else if (c == '"') quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return object.toString();
        }
        return null;
    }

    private static int number(String message, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(message);
        return value.find() ? Integer.parseInt(value.group(1)) : -1;
    }

    private static String text(String message, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(message);
        return value.find() ? value.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private synchronized String answer(int id, int token, String param, String type) {
        if (id == 1 && token == 0) {
            session = ++lastToken;
            return reply(id, 0, ",\"param\":" + session);
        }
        if (session == 0 || token != session) return reply(id, -4, "");
        switch (id) {
            case 2: session = 0; streaming = false; break;
            case 3: recording = true; break;
            case 4:
                if (!recording) return reply(id, -1, "");
                recording = false;
                store("MP4", new byte[4096]);
                break;
            case 5: store("JPG", photo()); break;
            case 6: settings.put(type, param); break;
            case 12: streaming = true; break;
            case 13: streaming = false; break;
            case 1282: return reply(id, 0, ",\"listing\":" + listing());
            case 1283: return reply(id, FOLDER.equals(param) ? 0 : -26, "");
            default: return reply(id, -9, "");
        }
        return reply(id, 0, "");
    }

    private static String reply(int id, int rval, String rest) {
        return "{\"rval\":" + rval + ",\"msg_id\":" + id + rest + "}";
    }

    private void store(String extension, byte[] bytes) {
        media.put(String.format("S71_%04d.%s", media.size() + 1, extension), bytes);
    }

    private static byte[] photo() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try { ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg); }
        catch (IOException e) { throw new IllegalStateException(e); }
        return jpeg.toByteArray();
    }

    private String listing() {
        StringBuilder files = new StringBuilder("[");
        for (Map.Entry<String, byte[]> file : media.entrySet()) {
            if (files.length() > 1) files.append(',');
            files.append("{\"").append(file.getKey()).append("\":\"").append(file.getValue().length).append(" bytes\"}");
        }
        return files.append(']').toString();
    }

    private void http(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "text/html; charset=utf-8";
        byte[] body;
        synchronized (this) {
            byte[] file = path.startsWith(MEDIA_PATH) ? media.get(path.substring(MEDIA_PATH.length())) : null;
            if (path.equals("/pref/config")) {
                type = "text/plain; charset=utf-8";
                body = settings.toString().getBytes(UTF_8);
            } else if (path.equals(MEDIA_PATH)) {
                StringBuilder page = new StringBuilder("<html><body>\n");
                for (String name : media.keySet()) page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
                body = page.append("</body></html>\n").toString().getBytes(UTF_8);
            } else if (file != null) {
                type = path.endsWith(".JPG") ? "image/jpeg" : "video/mp4";
                body = file;
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void rtsp(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), US_ASCII));
        OutputStream out = socket.getOutputStream();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isEmpty()) continue;
            String[] request = line.split(" ");
            String sequence = "";
            for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
                if (header.startsWith("CSeq:")) sequence = header.substring(5).trim();
            }
            String status = "200 OK";
            String body = "";
            if (request.length < 2 || !request[1].equals(CameraProtocol.RTSP_URL)) status = "404 Not Found";
            else if (!live()) status = "503 Service Unavailable";
            else if (request[0].equals("DESCRIBE")) body = "v=0\r\no=- 0 0 IN IP4 " + CameraProtocol.HOST + "\r\ns=S71 live\r\n"
                    + "c=IN IP4 " + CameraProtocol.HOST + "\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
            else if (!request[0].equals("OPTIONS")) status = "405 Method Not Allowed";
            String reply = "RTSP/1.0 " + status + "\r\nCSeq: " + sequence + "\r\n"
                    + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n") + "\r\n" + body;
            out.write(reply.getBytes(US_ASCII));
            out.flush();
        }
    }

    private synchronized boolean live() { return streaming && "rtsp".equals(settings.get("stream type")); }
}
