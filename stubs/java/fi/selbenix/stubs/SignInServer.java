package fi.selbenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the sign-in service of the distribution service, which is not rebuilt: a small HTTP
 * server on this machine that checks credentials against the accounts of its own data file
 * (stubs/data/signin-accounts.json).
 *
 * - ".../authenticate" with "Authorization: Basic ..." (user name and password) or "Bearer ..." (an
 *   account's external token): 200 with {"authenticated": ...} and the account's token, product
 *   access and preview accounts when it has them; 401 with {"error": "E_INVALID_CREDENTIALS"} else.
 * - POST ".../forgot_password" with {"username": ...}: {"success": true} for a known account.
 * - POST ".../register" with the form's fields: adds the account (in memory) and answers with its
 *   credentials, or with an error when the user name is taken.
 * - GET with "?preview_identifier=X" and an author's basic authorization: the preview app config
 *   of the author's account X ({"server_name": X}); 401 for any other.
 *
 * Run on its own: java fi.selbenix.stubs.SignInServer ACCOUNTS_FILE PORT
 */
public final class SignInServer implements AutoCloseable {

    private final HttpServer mServer;
    private final JSONArray mAccounts;

    public SignInServer(File accountsFile, int port) throws IOException, JSONException {
        mAccounts = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String query = exchange.getRequestURI().getRawQuery();
            final JSONObject account = accountFor(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.endsWith("/authenticate")) {
                if (account == null) {
                    send(exchange, 401, new JSONObject().put("error", "E_INVALID_CREDENTIALS"));
                    return;
                }
                final JSONObject reply = new JSONObject().put("authenticated", account.optBoolean("authenticated", true));
                for (String key : new String[] { "maggio_bearer_token", "product_access", "accounts" }) {
                    if (account.has(key)) {
                        reply.put(key, account.get(key));
                    }
                }
                send(exchange, 200, reply);
            } else if (path.endsWith("/forgot_password") && "POST".equals(exchange.getRequestMethod())) {
                final String username = body(exchange).optString("username");
                send(exchange, 200, find(username) != null ? new JSONObject().put("success", true)
                    : new JSONObject().put("success", false).put("error", "No account was found for " + username));
            } else if (path.endsWith("/register") && "POST".equals(exchange.getRequestMethod())) {
                final JSONObject fields = body(exchange);
                final String username = fields.optString("username", fields.optString("email"));
                final String password = fields.optString("password");
                if (username.isEmpty() || password.isEmpty() || find(username) != null) {
                    send(exchange, 200, new JSONObject().put("success", false).put("error", "The user name " + username + " cannot be registered"));
                    return;
                }
                mAccounts.put(new JSONObject().put("username", username).put("password", password));
                send(exchange, 200, new JSONObject().put("success", true).put("username", username).put("password", password));
            } else if (query != null && query.contains("preview_identifier=")) {
                final String server = URLDecoder.decode(query.replaceAll(".*preview_identifier=([^&]*).*", "$1"), StandardCharsets.UTF_8.name());
                final JSONArray accounts = account != null ? account.optJSONArray("accounts") : null;
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    if (server.equals(accounts.getJSONObject(i).getString("server"))) {
                        send(exchange, 200, new JSONObject().put("server_name", server));
                        return;
                    }
                }
                send(exchange, 401, new JSONObject().put("error", "E_INVALID_CREDENTIALS"));
            } else {
                send(exchange, 404, new JSONObject());
            }
        } catch (JSONException e) {
            send(exchange, 400, new JSONObject());
        } finally {
            exchange.close();
        }
    }

    /** The account whose credentials or external token the Authorization header carries. */
    private JSONObject accountFor(String authorization) throws JSONException {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Basic ")) {
            final String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            final int colon = credentials.indexOf(':');
            final JSONObject account = colon < 0 ? null : find(credentials.substring(0, colon));
            return account != null && account.getString("password").equals(credentials.substring(colon + 1)) ? account : null;
        }
        final String token = authorization.substring(authorization.indexOf(' ') + 1);
        for (int i = 0; i < mAccounts.length(); i++) {
            if (token.equals(mAccounts.getJSONObject(i).optString("external_token", null))) {
                return mAccounts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject find(String username) throws JSONException {
        for (int i = 0; i < mAccounts.length(); i++) {
            if (mAccounts.getJSONObject(i).getString("username").equalsIgnoreCase(username)) {
                return mAccounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SignInServer ACCOUNTS_FILE PORT");
            System.exit(2);
        }
        final SignInServer server = new SignInServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Sign-in service on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
