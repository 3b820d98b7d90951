/*
 * Stand-in for the two update services (update-service.example and backup-upgrade.example): an
 * HTTPS server on 127.0.0.1:443, reached through the hosts file and trust store that the build
 * gives as settings. POST /post/Query_Update takes the encrypted JSON query, POST /upgrade the
 * protobuf one, GET /files/<package>.apk serves a package file from its catalogue.
 */
package standin;

import com.coloros.phoneclonedownloader.response.RequestMessage;
import com.coloros.phoneclonedownloader.response.ResultItem;
import com.coloros.phoneclonedownloader.response.ResultStatus;
import com.coloros.phoneclonedownloader.response.RsuResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.ByteString;

public class UpdateServiceStandIn {
    private static final Properties catalogue = new Properties();
    /** Every query received, in order: the decrypted JSONObject or the decoded RequestMessage. */
    public static final List<Object> received = Collections.synchronizedList(new ArrayList<>());
    /** Packages that the service answers as not held. */
    public static final Set<String> withheld = Collections.synchronizedSet(new HashSet<>());
    /** Answers with a chunked body, which carries no content length, as many servers do. */
    public static volatile boolean chunked;

    public static void start() throws Exception {
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return; // already serving in this JVM
        }
        try (InputStream in = UpdateServiceStandIn.class.getResourceAsStream("/update-service.properties")) {
            catalogue.load(in);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", UpdateServiceStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] answer;
            if (path.equals("/post/Query_Update")) {
                answer = queryUpdate(new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/upgrade")) {
                answer = upgrade(body);
            } else if (path.startsWith("/files/") && holds(path.substring(7).replace(".apk", ""))) {
                answer = Files.readAllBytes(packageFile(path.substring(7).replace(".apk", "")).toPath());
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : chunked ? 0 : answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] queryUpdate(String body) throws Exception {
        String params = new JSONObject(body).getString("params");
        JSONObject query = new JSONObject(crypt(Cipher.DECRYPT_MODE, params.substring(0, params.length() - 15),
                params.substring(params.length() - 15)));
        received.add(query);
        String packageName = query.getString("pkgName");
        if (!holds(packageName)) {
            return new byte[0];
        }
        String[] entry = catalogue.getProperty(packageName).split(",");
        File file = packageFile(packageName);
        JSONObject answer = new JSONObject()
                .put("newVerCode", Integer.parseInt(entry[0]))
                .put("newVerName", entry[1])
                .put("size", file.length())
                .put("url", url(packageName))
                .put("md5", md5(file));
        String token = String.format("%015d", Math.floorMod(new SecureRandom().nextLong(), 1_000_000_000_000_000L));
        return new JSONObject().put("resps", crypt(Cipher.ENCRYPT_MODE, answer.toString(), token) + token)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] upgrade(byte[] body) throws Exception {
        RequestMessage request = RequestMessage.ADAPTER.decode(body);
        received.add(request);
        List<ResultItem> items = new ArrayList<>();
        if (holds(request.packageName)) {
            String[] entry = catalogue.getProperty(request.packageName).split(",");
            File file = packageFile(request.packageName);
            items.add(new ResultItem(entry[0], entry[1], file.length(), url(request.packageName), md5(file),
                    ByteString.EMPTY));
        }
        return RsuResponse.ADAPTER.encode(new RsuResponse(new ResultStatus(0, "ok", ByteString.EMPTY), items,
                ByteString.EMPTY));
    }

    private static boolean holds(String packageName) {
        return catalogue.containsKey(packageName) && !withheld.contains(packageName);
    }

    private static String url(String packageName) {
        return "https://update-service.example/files/" + packageName + ".apk";
    }

    /** The service's own reading of the scheme: AES with the MD5 of the 15-character token, Base64 text. */
    private static String crypt(int mode, String text, String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8)), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * Serves seeded random bytes of the catalogue's size, not an installable package as the real
     * service does, and rewrites the file only when its length differs.
     */
    private static synchronized File packageFile(String packageName) throws IOException {
        File file = new File("target/stand-in/" + packageName + ".apk");
        int size = Integer.parseInt(catalogue.getProperty(packageName).split(",")[2]);
        if (file.length() != size) {
            byte[] bytes = new byte[size];
            new Random(packageName.hashCode()).nextBytes(bytes);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
        return file;
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
