// Stand-in for the config server and its OAuth servers (on-prem, and Azure AD over HTTPS): not the real services.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Started from the project root as: java stubs/ConfigServer.java DATA_FOLDER [HTTPS_PORT]
 * <p>
 * http://localhost:80 — POST /oauthserver/oauth/token (the on-prem OAuth server) issues a token for a
 * client_id/client_secret pair, sent in the form body, found in DATA_FOLDER/clients.json; GET of
 * any other path (the config server) serves DATA_FOLDER + path + ".json" to the bearer of an issued
 * token.
 * <p>
 * https://localhost:HTTPS_PORT (8443) — POST /TENANT/oauth2/token (Azure AD's client-credentials
 * grant) issues tokens the same way, with the self-signed certificate in stubs/localhost.p12.
 */
public class ConfigServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern JSON_STRING_PAIR = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"");
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private static Path dataFolder;

    public static void main(String[] args) throws Exception {
        dataFolder = Paths.get(args[0]);
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;

        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        http.createContext("/", ConfigServer::handleHttp);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ConfigServer::handleAzureAD);
        https.start();

        System.out.println("Serving " + dataFolder + " on http://localhost:80 and https://localhost:" + httpsPort);
    }

    private static void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/oauthserver/oauth/token")) {
            issueToken(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !issuedTokens.contains(authorization.substring("Bearer ".length()))) {
            reply(exchange, 401, "{\"error\": \"invalid_token\"}");
            return;
        }
        Path config = dataFolder.resolve(path.substring(1) + ".json");
        if (!Files.isRegularFile(config)) {
            reply(exchange, 404, "{\"error\": \"not_found\"}");
            return;
        }
        reply(exchange, 200, Files.readString(config));
    }

    private static void handleAzureAD(HttpExchange exchange) throws IOException {
        // Any tenant path ending in /oauth2/token is accepted here, unlike Azure AD, which rejects
        // an unknown tenant.
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/oauth2/token")) {
            reply(exchange, 404, "{\"error\": \"not_found\"}");
            return;
        }
        // grant_type is ignored here, unlike Azure AD, which requires it on a token request.
        issueToken(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }

    private static void issueToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        Map<String, String> clients = new HashMap<>();
        Matcher pair = JSON_STRING_PAIR.matcher(Files.readString(dataFolder.resolve("clients.json")));
        while (pair.find()) {
            clients.put(pair.group(1), pair.group(2));
        }
        String secret = clients.get(params.get("client_id"));
        if (secret == null || !secret.equals(params.get("client_secret"))) {
            reply(exchange, 401, "{\"error\": \"invalid_client\"}");
            return;
        }
        // Tokens here are random UUIDs that never expire even though expires_in is reported,
        // unlike Azure AD, which issues signed JWT access tokens that do expire.
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        reply(exchange, 200, "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600}");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String param : form.split("&")) {
            String[] keyValue = param.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
