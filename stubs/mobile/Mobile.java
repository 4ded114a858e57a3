/*
 * STAND-IN for the chat node's generated binding (class mobile.Mobile). The real node is a separate
 * Go program that runs inside the app's process; it can't be had here, so this small replacement
 * plays its part for runs and tests: it serves a plain portal page and the call API on
 * http://127.0.0.1:8080, keeps the call state, queues the commands the node would issue to the
 * LoRa transports and the TV bridge, and records what the app hands back. The node's own side of
 * those queues and records is the "node side" below, which a run or a test fills and reads.
 */
package mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Mobile {
    private Mobile() {}

    public static final int PORT = 8080;
    /** How long waitForReady waits for the node to come up. */
    private static final long READY_TIMEOUT_MS = 15000;
    /** How long a transport's next-command call waits before answering "". */
    private static final long NEXT_WAIT_MS = 500;

    private static final Object lock = new Object();
    private static HttpServer server;
    private static boolean failed;

    // ── Node side: what the node holds and issues, and what the app handed it ──
    public static volatile NotificationHandler handler;
    public static volatile String dataDir;
    public static volatile String lanAddress;
    /** calling, connecting, active, ended or idle. */
    public static volatile String callState = "idle";
    public static volatile boolean callMuted;

    public static final BlockingQueue<String> bleCommands = new LinkedBlockingQueue<>();
    public static final BlockingQueue<String> bleEvents = new LinkedBlockingQueue<>();
    public static final BlockingQueue<byte[]> bleData = new LinkedBlockingQueue<>();
    public static final BlockingQueue<String> usbCommands = new LinkedBlockingQueue<>();
    public static final BlockingQueue<String> usbEvents = new LinkedBlockingQueue<>();
    /** Each entry is the device name and the bytes that came from it. */
    public static final BlockingQueue<Object[]> usbData = new LinkedBlockingQueue<>();
    public static final BlockingQueue<String> tvCommands = new LinkedBlockingQueue<>();
    /** Each entry is op, status and detail. */
    public static final BlockingQueue<String[]> tvResults = new LinkedBlockingQueue<>();
    public static volatile boolean television;
    public static volatile int tvSdk;
    public static volatile String tvDeviceName;
    public static volatile String tvApps;
    public static final Map<String, byte[]> tvImages = new ConcurrentHashMap<>();
    public static final BlockingQueue<byte[]> screenFrames = new LinkedBlockingQueue<>();

    // ── Node lifecycle ──

    /** Starts the node: keeps its data in dataDir, reports incoming events to handler. */
    public static void start(String dir, NotificationHandler events) {
        synchronized (lock) {
            dataDir = dir;
            handler = events;
            if (server != null) return;
            failed = false;
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                s.createContext("/", Mobile::serve);
                s.start();
                server = s;
            } catch (IOException e) {
                failed = true;
            }
            lock.notifyAll();
        }
    }

    public static void stop() {
        synchronized (lock) {
            if (server != null) server.stop(0);
            server = null;
            failed = false;
            handler = null;
        }
    }

    /** Blocks until the node's server listens; false when it could not start in time. */
    public static boolean waitForReady() {
        long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
        synchronized (lock) {
            while (server == null && !failed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return server != null;
        }
    }

    public static void setLANAddress(String address) {
        lanAddress = address;
    }

    // ── LoRa over Bluetooth LE ──

    public static String loraBleNext() {
        return next(bleCommands);
    }

    public static void loraBleEvent(String json) {
        bleEvents.add(json);
    }

    public static void loraBleData(byte[] data) {
        bleData.add(data);
    }

    // ── LoRa over USB ──

    public static String loraUsbNext() {
        return next(usbCommands);
    }

    public static void loraUsbEvent(String json) {
        usbEvents.add(json);
    }

    public static void loraUsbData(String name, byte[] data) {
        usbData.add(new Object[] {name, data});
    }

    // ── TV remote ──

    public static void tvSetTelevision(boolean isTelevision, int sdk, String deviceName) {
        television = isTelevision;
        tvSdk = sdk;
        tvDeviceName = deviceName;
    }

    public static String tvNextCommand() {
        return next(tvCommands);
    }

    public static void tvCommandResult(String op, String status, String detail) {
        tvResults.add(new String[] {op, status, detail});
    }

    public static void tvSetApps(String json) {
        tvApps = json;
    }

    public static void tvSetAppImage(String pkg, byte[] png) {
        tvImages.put(pkg, png);
    }

    // ── Screen sharing ──

    public static void screenShareFrame(byte[] jpeg) {
        screenFrames.add(jpeg);
    }

    private static String next(BlockingQueue<String> queue) {
        try {
            String cmd = queue.poll(NEXT_WAIT_MS, TimeUnit.MILLISECONDS);
            return cmd == null ? "" : cmd;
        } catch (InterruptedException e) {
            return "";
        }
    }

    // ── The portal page and the call API ──

    private static final Pattern MUTED = Pattern.compile("\"muted\"\\s*:\\s*(true|false)");

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int code = 200;
        String type = "application/json";
        String out;
        if (path.equals("/api/call/state") && method.equals("GET")) {
            out = "{\"state\":\"" + callState + "\"}";
        } else if (path.equals("/api/call/mute") && method.equals("POST")) {
            Matcher m = MUTED.matcher(body);
            if (m.find()) {
                callMuted = Boolean.parseBoolean(m.group(1));
                out = "{\"muted\":" + callMuted + "}";
            } else {
                code = 400;
                out = "{\"error\":\"muted is missing\"}";
            }
        } else if (path.equals("/api/call/end") && method.equals("POST")) {
            callState = "ended";
            out = "{\"state\":\"ended\"}";
        } else if (path.equals("/") || path.equals("/tv")) {
            type = "text/html; charset=utf-8";
            String title = path.equals("/tv") ? "chatnode TV" : "chatnode";
            out = "<!doctype html><html><head><title>" + title + "</title></head><body><h1>" + title
                    + "</h1><p>The node is running.</p></body></html>";
        } else {
            code = 404;
            out = "{\"error\":\"not found\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
