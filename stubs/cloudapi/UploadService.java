// Stand-in for the feedback upload service behind https://cloudapi.example, which can't be had
// here: an HTTPS server on this machine. It parses the multipart body, keeps the zip and the params
// under <dir>/<recordId>/, and answers 200 with the recordId and the zip's entry names; a body
// without a logFile or params part gets 400.
// Run on its own (as root, port 443): java stubs/cloudapi/UploadService.java <key store.p12> <password> <dir>
package cloudapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class UploadService {
    public static final String PATH = "/faas/services/tty8am/invoke/user_alog_upload";

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        File dir = new File(args[2]);
        server.createContext(PATH, exchange -> handle(exchange, dir));
        server.start();
        System.out.println("Serving https://cloudapi.example" + PATH + " on 127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.replaceFirst(".*boundary=", "");
        // ISO-8859-1 keeps each byte as one char, so the zip's bytes come back unchanged.
        String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        String fileName = "logs.zip";
        for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            String head = part.substring(0, Math.max(end, 0));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), part.substring(end + 4));
                Matcher file = Pattern.compile("filename=\"([^\"]+)\"").matcher(head);
                fileName = file.find() ? new File(file.group(1)).getName() : fileName;
            }
        }
        String params = parts.get("params");
        Matcher recordId = Pattern.compile("\"recordId\":\"([\\w-]+)\"").matcher(String.valueOf(params));
        if (!parts.containsKey("logFile") || !recordId.find()) {
            send(exchange, 400, "{\"code\":400,\"message\":\"logFile and params with a recordId are needed\"}");
            return;
        }
        byte[] zip = parts.get("logFile").getBytes(ISO_8859_1);
        File record = new File(dir, recordId.group(1));
        record.mkdirs();
        Files.write(new File(record, fileName).toPath(), zip);
        Files.write(new File(record, "params.json").toPath(), params.getBytes(ISO_8859_1));
        StringJoiner entries = new StringJoiner("\",\"", "[\"", "\"]").setEmptyValue("[]");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName().replace("\\", "\\\\").replace("\"", "\\\""));
            }
        }
        send(exchange, 200, "{\"code\":0,\"recordId\":\"" + recordId.group(1) + "\",\"entries\":" + entries + "}");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
