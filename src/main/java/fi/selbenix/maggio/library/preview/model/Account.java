package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account that an author may preview: the publication's server name and the name shown for
 * it, as the distribution service lists them in its sign-in answer.
 */
public class Account
{
    public final String server;
    public final String name;

    public Account(String server, String name)
    {
        this.server = server;
        this.name = name;
    }

    public static List<Account> accountsFrom(String json, Context context) throws JSONException
    {
        return accountsFrom(new JSONObject(json), context);
    }

    /**
     * Throws when the answer lists no account.
     */
    public static List<Account> accountsFrom(JSONObject json, Context context) throws JSONException
    {
        final JSONArray accounts = json.getJSONArray("accounts");
        final List<Account> list = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            final JSONObject account = accounts.getJSONObject(i);
            final String server = account.getString("server");
            list.add(new Account(server, account.optString("name", server)));
        }
        if (list.isEmpty()) {
            throw new JSONException("No accounts");
        }
        return list;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
