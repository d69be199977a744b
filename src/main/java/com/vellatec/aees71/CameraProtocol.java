/*
 * Controls the camera over one TCP socket that carries JSON objects, and separately probes its
 * HTTP and RTSP servers with short-lived connections. connectAndStartSession opens the socket,
 * starts a reader thread that cuts incoming bytes into JSON frames on the replies queue, obtains a
 * session token and runs the stream setup sequence. Each request clears the queue, writes one
 * message and polls until a reply or its deadline; replies are not matched to command ids, so only
 * one request may be in flight, which the synchronized public methods ensure. The socket and token
 * are shared state that close resets, and command reconnects when they are missing.
 */
package com.vellatec.aees71;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** S71 camera control protocol over a JSON socket, plus HTTP and RTSP probes. */
final class CameraProtocol {
    /** The camera's address on its own Wi-Fi, unless the system property s71.host names another. */
    static final String HOST = System.getProperty("s71.host", "192.168.42.1");
    /**
     * All addresses derive from HOST when the class loads, so s71.host must be set before first
     * use.
     */
    static final String RTSP_URL = "rtsp://" + HOST + "/live";
    static final String HTTP_LIVE_SEGMENT = "http://" + HOST + "/live/precap-";
    static final String MEDIA_URL = "http://" + HOST + "/DCIM/100MEDIA/";
    /**
     * Port of the JSON control socket; the RTSP probes use 554 and the HTTP calls use the default
     * port.
     */
    static final int PORT = 7878;

    private Socket socket;
    /**
     * Filled only by the reader thread and drained by the request methods; each request clears it
     * first, discarding stale replies from earlier messages.
     */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * Session token from the session reply; every check treats a value of 0 or below as no
     * session.
     */
    private int token;
    /**
     * Volatile so the reader thread sees close stop it; it is checked only between bytes, so
     * closing the socket, which makes the blocked read fail, also ends the thread.
     */
    private volatile boolean readerRunning;
    /**
     * Raw text of the most recent reply taken from the queue, quoted in timeout messages.
     */
    private String lastReply = "";
    /**
     * Space-separated log of setup steps and their rval codes, rebuilt by each initializeCamera.
     */
    private String initTrace = "";

    /**
     * Outcome of one action command: accepted is true for rval 0 or a camera event, eventReply
     * marks the event case, and reply holds the reply JSON or a note.
     */
    static final class ActionResult {
        final boolean accepted;
        final boolean eventReply;
        final String reply;
        ActionResult(boolean accepted, boolean eventReply, String reply) {
            this.accepted = accepted; this.eventReply = eventReply; this.reply = reply;
        }
    }

    /**
     * Makes up to two full attempts; each failure closes the socket, waits 300 ms and retries, and
     * after the second failure the last error is rethrown, so success is the only way it returns.
     */
    synchronized boolean connectAndStartSession() throws Exception {
        close();
        Exception last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(HOST, PORT), 5000);
                // No read timeout on the socket: the reader thread blocks indefinitely and each
                // request enforces its own deadline while polling the queue.
                socket.setSoTimeout(0);
                // The reader must be running before the first request, or no reply would reach the
                // queue.
                startReader(socket.getInputStream());

                JSONObject accepted = requestSession(5000);
                if (accepted.optInt("rval", -1) != 0) throw new IOException("START_SESSION rval=" + accepted.optInt("rval", -1));
                // The param may be a number or text such as "[5]"; a non-numeric value throws and
                // counts as a failed attempt.
                token = parseSessionToken(accepted.opt("param"));
                if (token <= 0) throw new IOException("START_SESSION nevrátila platnou relaci");
                // Setup runs on every new session, so each reconnect also reconfigures streaming.
                initializeCamera();
                return true;
            } catch (Exception e) {
                last = e;
                close();
                Thread.sleep(300);
            }
        }
        throw last == null ? new IOException("START_SESSION selhala") : last;
    }

    synchronized ActionResult record(boolean start) throws Exception {
        // Message 3 starts and 4 stops recording; both go through command, which may reconnect
        // first.
        return command(start ? 3 : 4);
    }

    synchronized ActionResult photo() throws Exception { return command(5); }

    /**
     * Used by ensureLiveRtsp to decide whether the camera setup can be redone.
     */
    synchronized boolean hasActiveSession() {
        return socket != null && socket.isConnected() && !socket.isClosed() && token > 0;
    }
    synchronized int getToken() { return token; }
    synchronized String getLastReply() { return lastReply; }
    synchronized String getInitTrace() { return initTrace; }

    /**
     * Opens a session if needed, sends message 1283 with the media directory path, then message
     * 1282, and returns the first reply holding a listing key as JSON text.
     */
    synchronized String listFiles() throws Exception {
        if (socket == null || socket.isClosed() || token <= 0) {
            if (!connectAndStartSession()) throw new IllegalStateException("Relaci se S71 nelze otevřít");
        }
        JSONObject fuse = request(1283, token, "/tmp/fuse_d/DCIM/100MEDIA", null, 5000);
        if (fuse.optInt("rval", -1) != 0) throw new IOException("S71 odmítla adresář médií: " + fuse);
        // Unlike request, this skips every reply lacking a listing key, events included, until the
        // 7 s deadline.
        JSONObject reply = requestListing(null, 7000);
        if (!reply.has("listing")) throw new IOException("S71 nevrátila seznam médií: " + reply);
        return reply.toString();
    }

    /**
     * Returns only the status code; the response body is not read.
     */
    synchronized int probeHttpConfig() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + "/pref/config").openConnection();
        connection.setConnectTimeout(4000); connection.setReadTimeout(4000); connection.setRequestMethod("GET");
        int code = connection.getResponseCode(); connection.disconnect(); return code;
    }

    /** Returns the HTTP status, content type and length of a camera resource. */
    synchronized String probeHttpResource(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + path).openConnection();
        connection.setConnectTimeout(4000); connection.setReadTimeout(4000); connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        String type = connection.getContentType();
        long length = connection.getContentLengthLong();
        connection.disconnect();
        // For example status 200, type text/html and length 512 give "HTTP 200 · text/html · 512
        // B"; an unknown type or a length of -1 leaves that part out.
        return "HTTP " + code + (type == null ? "" : " · " + type) + (length >= 0 ? " · " + length + " B" : "");
    }

    /** Reads the HTTP media directory page, stopping after about one million characters. */
    synchronized String readMediaDirectory() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MEDIA_URL).openConnection();
        connection.setConnectTimeout(5000); connection.setReadTimeout(7000); connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        if (code != 200) { connection.disconnect(); throw new IOException("HTTP adresář médií vrátil " + code); }
        StringBuilder page = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            char[] buffer = new char[4096]; int read;
            while ((read = reader.read(buffer)) != -1 && page.length() < 1_000_000) page.append(buffer, 0, read);
        } finally { connection.disconnect(); }
        return page.toString();
    }

    /** Checks whether a TCP port on the camera accepts connections. */
    synchronized String probeTcpPort(int port) throws Exception {
        Socket probe = new Socket();
        // Returns "otevřen" only on success; a refused or timed-out connect throws to the caller
        // instead.
        try { probe.connect(new InetSocketAddress(HOST, port), 2500); return "otevřen"; }
        finally { try { probe.close(); } catch (Exception ignored) {} }
    }

    /** Sends OPTIONS and DESCRIBE to the camera's RTSP server and returns the compacted reply. */
    synchronized String probeRtsp() throws Exception {
        Exception last = null;
        // Up to four attempts 500 ms apart; only exceptions cause a retry, so a non-200 OPTIONS
        // reply is returned at once without DESCRIBE.
        for (int attempt = 0; attempt < 4; attempt++) {
            Socket probe = new Socket();
            try {
                probe.connect(new InetSocketAddress(HOST, 554), 1800);
                // Short connect and read timeouts keep one failed attempt to a few seconds.
                probe.setSoTimeout(3500);
                OutputStream output = probe.getOutputStream();
                InputStream input = probe.getInputStream();
                writeRtsp(output, "OPTIONS " + RTSP_URL + " RTSP/1.0\r\nCSeq: 1\r\n\r\n");
                String options = readRtsp(input);
                if (!options.startsWith("RTSP/1.0 200")) return compactRtsp(options);
                writeRtsp(output, "DESCRIBE " + RTSP_URL + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
                return compactRtsp(readRtsp(input));
            } catch (Exception error) {
                last = error;
                Thread.sleep(500);
            } finally {
                try { probe.close(); } catch (Exception ignored) {}
            }
        }
        // After four failed attempts the last exception is rethrown.
        throw last;
    }

    /** Waits with growing delays until the RTSP server answers with status 200. */
    synchronized String prepareLiveRtsp() throws Exception {
        // Waits 1.2 s before the first probe, then 2.2 s and 3.8 s before later ones; each probe
        // may itself retry four times, so a full failure takes more than 7.2 s.
        long[] delays = {1200, 2200, 3800};
        Exception lastError = null;
        for (long delay : delays) {
            Thread.sleep(delay);
            try {
                String result = probeRtsp();
                // A non-200 reply is kept as the error and the next delay is tried.
                if (result.startsWith("RTSP/1.0 200")) return result;
                lastError = new IOException(result);
            } catch (Exception e) { lastError = e; }
        }
        throw lastError == null ? new IOException("RTSP server se nespustil") : lastError;
    }

    /** If RTSP is not ready, repeats the camera-side setup once and tries again. */
    synchronized String ensureLiveRtsp() throws Exception {
        try { return prepareLiveRtsp(); }
        catch (Exception e) {
            // Without a session the setup messages cannot be sent, so the first failure is
            // rethrown; otherwise setup is redone once and a second failure propagates.
            if (!hasActiveSession()) throw e;
            initializeCamera();
            return prepareLiveRtsp();
        }
    }

    private void writeRtsp(OutputStream output, String request) throws Exception {
        output.write(request.getBytes("US-ASCII"));
        output.flush();
    }

    /**
     * Reads byte by byte until a blank line ends the headers or the stream ends. For "200
     * OK\r\n\r\n" the first CRLF sets separators to 1, the next CR leaves it, and LF makes 2.
     */
    private String readRtsp(InputStream input) throws Exception {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        int previous = -1;
        int separators = 0;
        while (true) {
            int value = input.read();
            if (value == -1) break;
            response.write(value);
            if (previous == '\r' && value == '\n') separators++;
            else if (value != '\r') separators = 0;
            if (separators == 2) break;
            previous = value;
        }
        // DESCRIBE can deliver its whole SDP body immediately after the status lines.
        while (input.available() > 0) response.write(input.read());
        return new String(response.toByteArray(), "UTF-8");
    }

    private String compactRtsp(String value) {
        String oneLine = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        // Whitespace runs collapse to single spaces, and text over 260 chars is cut to 260 plus an
        // ellipsis.
        return oneLine.length() > 260 ? oneLine.substring(0, 260) + "…" : oneLine;
    }

    private ActionResult command(int messageId) throws Exception {
        // Opens a session first when no socket or token is available.
        if (socket == null || socket.isClosed() || !socket.isConnected() || token <= 0) {
            if (!connectAndStartSession()) {
                return new ActionResult(false, false, "Relaci se S71 nelze otevřít");
            }
        }
        JSONObject response;
        try {
            // expectAsyncEvent is true here, so an event reply is returned instead of skipped.
            response = request(messageId, token, null, null, 3000, true);
        } catch (SocketTimeoutException e) {
            // A missing second acknowledgement is treated as accepted.
            return new ActionResult(true, false, "příkaz odeslán bez druhého potvrzení");
        } catch (IOException e) {
            // Only errors whose message looks like a dropped connection lead to one reconnect and
            // resend; other I/O errors propagate, as does a timeout on the resend, unlike the
            // first attempt.
            if (!isBrokenControlConnection(e)) throw e;
            close();
            if (!connectAndStartSession()) throw e;
            response = request(messageId, token, null, null, 3000, true);
        }
        int code = response.optInt("rval", -1);
        boolean cameraEvent = isCameraEvent(code);
        // For example rval 0 gives accepted true and eventReply false, rval -1000001 gives both
        // true, and rval -4 gives accepted false.
        return new ActionResult(code == 0 || cameraEvent, cameraEvent, response.toString());
    }

    private boolean isBrokenControlConnection(IOException error) {
        // valueOf turns a null message into "null", which matches none of the phrases.
        String text = String.valueOf(error.getMessage()).toLowerCase();
        return text.contains("broken pipe") || text.contains("connection reset")
                || text.contains("socket closed") || text.contains("stream closed");
    }

    private void initializeCamera() throws Exception {
        // A fully successful pass leaves "stop=0 rtsp=0 dual=0 stream=0 start=0 " in initTrace.
        initTrace = "";
        // Stop the current stream before configuring RTSP streaming.
        settle(13, null, null, 3500);
        Thread.sleep(100);
        // Message 6 sets one option: param carries the value and type names the option.
        settle(6, "rtsp", "stream type", 3500);
        Thread.sleep(100);
        settle(6, "on", "dual streams", 3500);
        Thread.sleep(100);
        settle(6, "on", "streaming", 3500);
        Thread.sleep(100);
        // Start the stream again with the new settings.
        settle(12, null, null, 5000);
        // Gives the restarted stream time to come up before callers probe RTSP.
        Thread.sleep(1800);
    }

    /**
     * Sends the message and, when rval is not 0 or is missing, waits 150 ms and sends it once
     * more; a bad rval never throws, only a missing reply does. Both results go into initTrace,
     * the retry tagged op, with -999 for a missing rval.
     */
    private void settle(int command, String param, String type, long timeoutMs) throws Exception {
        JSONObject reply = request(command, token, param, type, timeoutMs);
        initTrace += shortName(command, type) + "=" + reply.optInt("rval", -999) + " ";
        if (reply.optInt("rval", -1) != 0) {
            Thread.sleep(150);
            reply = request(command, token, param, type, timeoutMs);
            initTrace += "op=" + reply.optInt("rval", -999) + " ";
        }
    }

    /**
     * Labels for initTrace; any other combination falls back to "cmd" plus the number.
     */
    private String shortName(int command, String type) {
        if (command == 13) return "stop";
        if (command == 12) return "start";
        if ("stream type".equals(type)) return "rtsp";
        if ("dual streams".equals(type)) return "dual";
        if ("streaming".equals(type)) return "stream";
        return "cmd" + command;
    }

    private JSONObject requestListing(String path, long timeoutMs) throws Exception {
        replies.clear();
        sendOnly(1282, token, path, null);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // The wait is the time left, floored at 1 ms, so the loop ends at the deadline even
            // while replies keep arriving.
            String raw = replies.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (raw == null) break;
            lastReply = raw;
            JSONObject parsed = new JSONObject(raw);
            if (parsed.has("listing")) return parsed;
        }
        throw new SocketTimeoutException("S71 odpověď se seznamem nepřišla; poslední zpráva: " + lastReply);
    }

    private JSONObject request(int command, int expectedToken, String param, String type, long timeoutMs) throws Exception {
        return request(command, expectedToken, param, type, timeoutMs, false);
    }

    /**
     * Sends message 1 with token 0 up to twice, 150 ms apart, each try with its own deadline; only
     * a reply with rval 0 and a non-null param is accepted, and every other reply is skipped.
     */
    private JSONObject requestSession(long timeoutMs) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            replies.clear();
            sendOnly(1, 0, null, null);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                String raw = replies.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (raw == null) break;
                lastReply = raw;
                JSONObject parsed = new JSONObject(raw);
                if (parsed.optInt("rval", -1) == 0 && parsed.has("param") && !parsed.isNull("param")) return parsed;
            }
            Thread.sleep(150);
        }
        throw new SocketTimeoutException("S71 odpověď s relací nepřišla; poslední zpráva: " + lastReply);
    }

    /**
     * Returns the first reply taken after sending, whatever message it answers; this relies on the
     * queue being cleared first and on one request at a time.
     */
    private JSONObject request(int command, int expectedToken, String param, String type, long timeoutMs,
            boolean expectAsyncEvent) throws Exception {
        replies.clear();
        sendOnly(command, expectedToken, param, type);
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            String raw = replies.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (raw == null) break;
            lastReply = raw;
            JSONObject parsed = new JSONObject(raw);
            // optInt defaults to 0 here, so a reply without rval is returned rather than treated
            // as an event.
            if (isCameraEvent(parsed.optInt("rval", 0)) && !expectAsyncEvent) continue;
            return parsed;
        }
        throw new SocketTimeoutException("S71 odpověď nepřišla; poslední zpráva: " + lastReply);
    }

    private void sendOnly(int command, int tokenValue, String param, String type) throws Exception {
        if (socket == null) throw new IllegalStateException("No active S71 control session");
        JSONObject message = new JSONObject();
        message.put("msg_id", command);
        message.put("token", tokenValue);
        // For messages 6, 1282 and 1283 param_size is 0 even when a param is sent; for others it
        // is the param's char count, so "abc" gives 3.
        boolean paramCommand = command == 6 || command == 1282 || command == 1283;
        message.put("param_size", !paramCommand && param != null ? param.length() : 0);
        if (param != null) message.put("param", param);
        if (type != null) message.put("type", type);
        OutputStream output = socket.getOutputStream();
        output.write(message.toString().getBytes("UTF-8"));
        output.flush();
    }

    private int parseSessionToken(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        String text = String.valueOf(value).trim();
        // Strips one pair of brackets, so "[ 42 ]" becomes 42; any other non-numeric text, or a
        // null value read as "null", makes parseInt throw.
        if (text.startsWith("[") && text.endsWith("]")) text = text.substring(1, text.length() - 1).trim();
        return Integer.parseInt(text);
    }

    /**
     * One reader thread per connection; it ends at end of stream, on a read error such as the
     * socket closing, or when readerRunning is false before the next byte.
     */
    private void startReader(final InputStream input) {
        readerRunning = true;
        new Thread(() -> {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // Frames are cut by brace depth outside strings, then decoded as UTF-8. Text between
            // frames is ignored, and escaped quotes do not end a string.
            int depth = 0; boolean inString = false; boolean escaped = false;
            try {
                while (readerRunning) {
                    int value = input.read();
                    if (value == -1) return;
                    // Each byte is cast to char on its own; the braces, quote and backslash tested
                    // are ASCII, and bytes of multibyte UTF-8 characters never match them.
                    char character = (char) value;
                    if (depth == 0) {
                        if (character != '{') continue;
                        frame.reset();
                    }
                    frame.write(value);
                    if (inString) {
                        if (escaped) { escaped = false; continue; }
                        if (character == '\\') { escaped = true; continue; }
                        if (character == '"') inString = false;
                        continue;
                    }
                    if (character == '"') inString = true;
                    else if (character == '{') depth++;
                    else if (character == '}' && --depth == 0) replies.offer(frame.toString("UTF-8"));
                }
            } catch (Exception ignored) {}
        }, "S71-control-reader").start();
    }

    /**
     * With an open session, message 2 is sent with the token and 80 ms allowed before the socket
     * closes; errors while sending are ignored.
     */
    synchronized void close() {
        if (socket != null && !socket.isClosed() && token > 0) {
            try {
                sendOnly(2, token, null, null);
                Thread.sleep(80);
            } catch (Exception ignored) {}
        }
        readerRunning = false;
        replies.clear();
        // With the token at 0, every session check reports no session until a new session request
        // succeeds.
        token = 0;
        if (socket != null) { try { socket.close(); } catch (Exception ignored) {} socket = null; }
    }

    private boolean isCameraEvent(int rval) {
        // Asynchronous camera events carry large negative rval codes.
        return rval <= -1000000;
    }
}
