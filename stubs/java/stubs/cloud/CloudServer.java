/*
 * Serves the SDK's HTTP calls and both gateway protocols from one process on the loopback address,
 * each on a port the system picks, so callers find it through root(), gatewayV1Port() and the
 * system properties that start() sets once per JVM. HTTP requests are dispatched by path in
 * handle(), where any exception becomes a 400 whose body is the exception text, and the down flag
 * turns every request into a 503. The firmware and gateway tables are read again from dataDir on
 * each lookup, so edits to those files take effect without a restart. All listener and connection
 * threads are daemons, so they never keep the JVM alive, and every received gateway line is
 * appended to the shared, synchronized gatewayLines list before it is parsed.
 */
package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud and the gateways (see README.md), which can't be had on this machine: one
 * small program listening on this machine, written from the SDK's callers.
 * <ul>
 * <li>{@code POST <root>app/<action>} in the SDK's envelope: rkey, a 16-character AES key under this
 * server's own RSA key pair; json, the request under AES/CBC/PKCS5Padding with the SDK's IV; the
 * answer goes back under the same AES key, in Base64. It answers dfuversion from its firmware
 * catalogue (stubs/cloud/firmware.json), gatewayServer from its gateway registry
 * (stubs/cloud/gateways.json), login as a plain sign-in stand-in, and acknowledges the datas of
 * any other action.</li>
 * <li>{@code GET <root>firmware/<file>}: the catalogue's zip files.</li>
 * <li>{@code GET <root>find?UUID=..&appKey=..}: the V2 gateway finder.</li>
 * <li>The gateways, plain stand-ins that relay nothing to devices: V1 takes one JSON line a
 * connection (p 7 status, 8 command, 9 init), V2 keeps its connection and answers each command
 * line. Both answer from the command they got and keep the lines they received.</li>
 * </ul>
 */
public class CloudServer {
    private static final byte[] IV = new byte[16];
    private static CloudServer running;

    static {
        Arrays.fill(IV, (byte) 0x01);
    }

    private final File dataDir;
    private final KeyPair keyPair;
    private final HttpServer http;
    private final ServerSocket gatewayV1;
    private final ServerSocket gatewayV2;
    /** Every line the gateways received, in order. */
    public final List<String> gatewayLines = Collections.synchronizedList(new ArrayList<>());
    /** While true the cloud is out of service: every HTTP request gets 503. */
    public volatile boolean down;

    public CloudServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(CloudServer::daemon));
        http.start();
        gatewayV1 = new ServerSocket(0, 50, local);
        gatewayV2 = new ServerSocket(0, 50, local);
        accept(gatewayV1, false);
        accept(gatewayV2, true);
    }

    /** Starts the replacement once for this JVM and points the SDK's settings at it. */
    public static synchronized CloudServer start() throws Exception {
        if (running == null) {
            running = new CloudServer(new File("stubs/cloud"));
            System.setProperty("ea2p.http.root", running.root());
            System.setProperty("ea2p.gateway.root", running.root());
            System.setProperty("ea2p.rsa.pub", running.publicKey());
        }
        return running;
    }

    /** Starts the replacement before a test run (the pom registers it with surefire). */
    public static class Run extends RunListener {
        @Override
        public void testRunStarted(Description description) throws Exception {
            start();
        }
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = start();
        System.out.println("-Dea2p.http.root=" + server.root() + " -Dea2p.gateway.root=" + server.root()
                + " -Dea2p.rsa.pub=" + server.publicKey());
        Thread.currentThread().join();
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int gatewayV1Port() {
        return gatewayV1.getLocalPort();
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "cloud-stand-in");
        thread.setDaemon(true);
        return thread;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            if (down) {
                status = 503;
                body = "out of service".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/app/")) {
                body = app(path.substring(5), read(exchange)).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/find")) {
                body = find(exchange.getRequestURI().getQuery()).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/firmware/") && new File(dataDir, path.substring(10)).isFile()) {
                body = Files.readAllBytes(new File(dataDir, path.substring(10)).toPath());
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Opens the envelope, answers the action and seals the answer under the request's AES key. */
    private String app(String action, String envelope) throws Exception {
        JsonObject outer = JsonParser.parseString(envelope).getAsJsonObject();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getMimeDecoder().decode(outer.get("rkey").getAsString()));
        byte[] json = aes(Cipher.DECRYPT_MODE, aesKey, Base64.getMimeDecoder().decode(outer.get("json").getAsString()));
        JsonObject request = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = answer(action, request);
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    private JsonObject answer(String action, JsonObject request) throws IOException {
        JsonObject answer = new JsonObject();
        switch (action) {
            case "dfuversion":
                for (JsonElement element : table("firmware.json")) {
                    JsonObject firmware = element.getAsJsonObject();
                    if (firmware.get("v").getAsString().equals(text(request, "v"))
                            && firmware.get("d").getAsString().equals(text(request, "d"))) {
                        answer.addProperty("flash_bv", firmware.get("flash_bv").getAsInt());
                        answer.addProperty("flash_mv", firmware.get("flash_mv").getAsInt());
                        answer.addProperty("dfuurl", root() + "firmware/" + firmware.get("file").getAsString());
                        return answer;
                    }
                }
                return error("没有该设备的固件: " + text(request, "v") + "/" + text(request, "d"));
            case "gatewayServer":
                JsonObject gateway = gateway(text(request, "id"));
                if (gateway == null) {
                    return error("网关未注册: " + text(request, "id"));
                }
                answer.addProperty("id", table("gateways.json").asList().indexOf(gateway) + 1);
                answer.addProperty("ip_addr", "127.0.0.1");
                answer.addProperty("ip_port", gatewayV1.getLocalPort());
                answer.addProperty("protocol", gateway.get("protocol").getAsString());
                answer.addProperty("status", "1");
                return answer;
            case "login":
                String user = request.has("phone") ? text(request, "phone") : text(request, "login_id");
                String secret = request.has("code") ? text(request, "code") : text(request, "login_pass");
                if (user.isEmpty() || secret.isEmpty()) {
                    return error("用户名或密码为空");
                }
                answer.addProperty("errcode", 0);
                answer.addProperty("user", user);
                answer.addProperty("token", UUID.nameUUIDFromBytes((user + ":" + secret).getBytes(StandardCharsets.UTF_8)).toString());
                return answer;
            default:
                if (!request.has("datas")) {
                    return error("unknown action " + action);
                }
                answer.addProperty("errcode", 0);
                answer.addProperty("action", action);
                answer.addProperty("datas", text(request, "datas"));
                return answer;
        }
    }

    private JsonObject find(String query) throws IOException {
        JsonObject answer = new JsonObject();
        String uuid = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("UUID=")) {
                uuid = pair.substring(5);
            }
        }
        JsonObject gateway = gateway(uuid);
        if (gateway == null || gateway.get("protocol").getAsInt() != 2) {
            answer.addProperty("error", "no V2 gateway " + uuid);
        } else {
            answer.addProperty("protocol", 2);
            answer.addProperty("serverIP", "127.0.0.1");
            answer.addProperty("port", gatewayV2.getLocalPort());
        }
        return answer;
    }

    private JsonObject gateway(String id) throws IOException {
        for (JsonElement element : table("gateways.json")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray table(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", 1);
        answer.addProperty("errmsg", message);
        return answer;
    }

    private void accept(ServerSocket server, boolean kept) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket, kept)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** A gateway connection: V1 answers one line and closes, V2 answers every line it gets. */
    private void serve(Socket socket, boolean kept) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                gatewayLines.add(line);
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                out.print((kept ? gatewayV2(request) : gatewayV1(request)) + "\n");
                out.flush();
                if (!kept) {
                    return;
                }
            }
        } catch (Exception e) {
            // the SDK closed the connection
        }
    }

    private JsonObject gatewayV1(JsonObject request) {
        JsonObject answer = new JsonObject();
        int p = request.get("p").getAsInt();
        String gwid = text(request, "gwid");
        answer.addProperty("gwid", gwid);
        answer.addProperty("errcode", 0);
        if (p == 8) {
            // relays nothing: acknowledges the command with its first 8 bytes as the values
            StringBuilder ctlback = new StringBuilder(gwid);
            String command = text(request, "advcmd");
            for (int i = 0; i < 16 && i + 2 <= command.length(); i += 2) {
                ctlback.append(',').append(command, i, i + 2);
            }
            answer.addProperty("p", 1);
            answer.addProperty("ctlback", ctlback.append(",00,0000").toString());
        } else if (p == 7 || p == 9) {
            answer.addProperty("p", p);
            answer.addProperty("errmsg", p == 7 ? "online" : "ready");
        } else {
            answer.addProperty("p", p);
            answer.addProperty("errcode", 1);
            answer.addProperty("errmsg", "unknown p " + p);
        }
        return answer;
    }

    private JsonObject gatewayV2(JsonObject request) throws IOException {
        JsonObject answer = new JsonObject();
        JsonObject gateway = gateway(text(request, "gateway"));
        JsonArray messages = request.getAsJsonArray("jsons");
        if (gateway == null || messages == null || messages.size() == 0) {
            answer.addProperty("result", 1);
            return answer;
        }
        String command = text(messages.get(0).getAsJsonObject(), "cmd");
        answer.addProperty("result", 0);
        answer.addProperty("data", command.substring(0, Math.min(16, command.length())));
        return answer;
    }
}
