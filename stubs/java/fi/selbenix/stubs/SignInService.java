package fi.selbenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the sign-in service of the distribution service, which is not rebuilt: answers that
 * the stand-in server (FileServer) gives before its files, checking credentials against the
 * accounts of its own data file (stubs/data/signin-accounts.json).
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
 * Served with the files of a folder: java fi.selbenix.stubs.SignInService ACCOUNTS_FILE FOLDER PORT
 */
public final class SignInService implements FileServer.Route {

    private final JSONArray mAccounts;

    public SignInService(File accountsFile) throws IOException, JSONException {
        mAccounts = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public synchronized boolean handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String query = exchange.getRequestURI().getRawQuery();
            final JSONObject account = accountFor(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.endsWith("/authenticate")) {
                if (account == null) {
                    send(exchange, 401, new JSONObject().put("error", "E_INVALID_CREDENTIALS"));
                    return true;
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
                    return true;
                }
                mAccounts.put(new JSONObject().put("username", username).put("password", password));
                send(exchange, 200, new JSONObject().put("success", true).put("username", username).put("password", password));
            } else if (query != null && query.contains("preview_identifier=")) {
                final String server = URLDecoder.decode(query.replaceAll(".*preview_identifier=([^&]*).*", "$1"), StandardCharsets.UTF_8.name());
                final JSONArray accounts = account != null ? account.optJSONArray("accounts") : null;
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    if (server.equals(accounts.getJSONObject(i).getString("server"))) {
                        send(exchange, 200, new JSONObject().put("server_name", server));
                        return true;
                    }
                }
                send(exchange, 401, new JSONObject().put("error", "E_INVALID_CREDENTIALS"));
            } else {
                return false;
            }
        } catch (JSONException e) {
            send(exchange, 400, new JSONObject());
        }
        return true;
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
        if (args.length != 3) {
            System.err.println("usage: SignInService ACCOUNTS_FILE FOLDER PORT");
            System.exit(2);
        }
        final FileServer server = new FileServer(new File(args[1]), Integer.parseInt(args[2]));
        server.addRoute(new SignInService(new File(args[0])));
        System.out.println("Serving " + args[1] + " with sign-in on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
