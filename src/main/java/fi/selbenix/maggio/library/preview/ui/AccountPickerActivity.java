/*
 * Shows the accounts parsed from the authentication response stored in the user profile under
 * "preview.authResponse", which AuthorLoginActivity saves there, and lets the user pick one. On
 * creation the list is filled and the account whose server matches the app config's serverName is
 * checked. Tapping an account shows the progress bar and asks AuthorUtils to switch to it. When
 * that call reports back, the activity either opens LibraryActivity and closes itself, or shows an
 * error toast. The progress bar is hidden in both cases.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talentum.talouselama.R;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends Activity {
    private AuthorUtils mAuthorUtils;
    public ListView mListView;
    public View mProgressBar;

    public static class AccountAdapter extends ArrayAdapter<Account> {
        public AccountAdapter(Context context, List<Account> list) {
            super(context, android.R.layout.simple_list_item_single_choice, list);
        }

        /**
         * A null or empty response and a response that fails to parse both give an empty list,
         * with a log line, so the screen still opens.
         */
        public static AccountAdapter from(Context context, String json) {
            if (TextUtils.isEmpty(json)) {
                Log.warn("no accounts data available");
                return new AccountAdapter(context, Collections.emptyList());
            }
            try {
                return new AccountAdapter(context, Account.accountsFrom(json, context));
            } catch (JSONException e) {
                Log.error("parsing accounts from author response failed", e);
                return new AccountAdapter(context, Collections.emptyList());
            }
        }
    }

    /**
     * Returns the index of the first account whose server equals serverName. It returns -1 when
     * the list view is missing, the name is empty, or no account matches. Null items are skipped.
     */
    private int findItemPosition(String serverName) {
        if (this.mListView == null) {
            return -1;
        }
        if (TextUtils.isEmpty(serverName)) {
            Log.warn("cannot find position, no serverName given");
            return -1;
        }
        // The cast relies on onCreate having set an AccountAdapter on this list view.
        AccountAdapter accountAdapter = (AccountAdapter) this.mListView.getAdapter();
        int count = accountAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Account account = accountAdapter.getItem(i);
            if (account != null && account.server.equals(serverName)) {
                Log.verbose("found position %d for serverName %s", i, serverName);
                return i;
            }
        }
        Log.warn("could not find position for %s", serverName);
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserProfile profile = UserProfile.newInstance(this);
        this.mAuthorUtils = new AuthorUtils(profile);
        setContentView(R.layout.m_pick_organization_activity);
        String authResponse = profile.getString("preview.authResponse");
        ListView listView = findViewById(R.id.m_organizations_list_view);
        this.mListView = listView;
        if (listView != null) {
            listView.setAdapter(AccountAdapter.from(this, authResponse));
            this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // -1 stands for no match; it stays -1 when the profile has no app config.
            int serverPosition = -1;
            AppConfig appConfig = profile.getAppConfig();
            if (appConfig != null) {
                serverPosition = findItemPosition(appConfig.serverName);
            }
            // Only a real match is marked as checked, and single-choice mode allows just one
            // checked row.
            if (serverPosition != -1) {
                this.mListView.setItemChecked(serverPosition, true);
            }
            this.mListView.setSelection(serverPosition);
            // The adapter is read again at click time rather than captured, so the handler sees
            // whatever adapter the list holds then.
            this.mListView.setOnItemClickListener((adapterView, view, position, id) -> {
                AccountAdapter accountAdapter = (AccountAdapter) mListView.getAdapter();
                onListItemClick(accountAdapter, position);
            });
        }
        View progressBar = findViewById(R.id.m_organizations_progress_bar);
        this.mProgressBar = progressBar;
        // The bar stays hidden until an account is picked.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the item, the progress bar and AuthorUtils are all present. The bar
     * stays visible while the account switch is in flight.
     */
    public void onListItemClick(AccountAdapter accountAdapter, int position) {
        final Account item = accountAdapter.getItem(position);
        if (item != null) {
            final View view = this.mProgressBar;
            if (view != null && this.mAuthorUtils != null) {
                view.setVisibility(View.VISIBLE);
                // On success the library is started and this activity finishes, so Back does not
                // return to the picker.
                this.mAuthorUtils.switchSelectedAccount(this, item, success -> {
                    if (success) {
                        startActivity(new Intent(this, LibraryActivity.class));
                        finish();
                    } else {
                        Toast.makeText(this, "Error loading account config.", Toast.LENGTH_SHORT).show();
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            }
        }
    }
}
