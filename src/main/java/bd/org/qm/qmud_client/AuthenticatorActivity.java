/*
 * Collects an account name and password, signs in on a background task, and on success writes the
 * account, its password and the returned token to AccountManager before finishing with that
 * result. onCreate wires the sign-in button to a SignInTask, which calls QuantumAccount.userSignIn
 * off the main thread and then hands the token to onSignInFinished back on the main thread. Intent
 * extras decide the account type, the token type, and whether the account is added or only gets
 * its password replaced.
 */
package bd.org.qm.qmud_client;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import bd.org.qm.qmud_client.management.ApiSession;
import bd.org.qm.speech.R;

import java.lang.ref.WeakReference;

/**
 * Sign-in screen that QuantumAuthenticator's intents open. A token from the server is stored with
 * the account and handed back to the waiting AccountManager caller.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    private EditText nameView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);
        nameView = findViewById(R.id.accountName);
        passwordView = findViewById(R.id.accountPassword);

        // When the opening intent carries ACCOUNT_NAME the field is prefilled; otherwise the user
        // types the name.
        String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
        if (accountName != null)
            nameView.setText(accountName);

        // Name and password are read at click time, and each click starts a new task with a fresh
        // ApiSession; getStringExtra gives null for AUTH_TYPE if the intent lacks it.
        findViewById(R.id.signIn).setOnClickListener(view -> new SignInTask(this,
                new ApiSession(this, null),
                nameView.getText().toString(),
                passwordView.getText().toString(),
                getIntent().getStringExtra("AUTH_TYPE")).execute());
    }

    private static class SignInTask extends AsyncTask<Void, Void, String> {
        /**
         * Weak so a running request does not keep a destroyed activity alive.
         */
        private WeakReference<AuthenticatorActivity> weakReference;
        private final ApiSession session;
        private final String name;
        private final String password;
        private final String authType;

        SignInTask(AuthenticatorActivity activity, ApiSession session, String name, String password, String authType) {
            weakReference = new WeakReference<>(activity);
            this.session = session;
            this.name = name;
            this.password = password;
            this.authType = authType;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a worker thread because userSignIn blocks on the network; null means refused
            // or unreachable.
            return QuantumAccount.userSignIn(session, name, password, authType);
        }

        @Override
        protected void onPostExecute(String authToken) {
            AuthenticatorActivity activity = weakReference.get();
            // The activity may be gone or finishing when the request returns; the result is then
            // dropped and nothing is stored.
            if (activity == null || activity.isFinishing()) return;
            activity.onSignInFinished(name, password, authType, authToken);
        }
    }

    private void onSignInFinished(String name, String password, String authType, String authToken) {
        // On a null token only a toast is shown and the screen stays open for another try, so no
        // account or password is written.
        if (authToken == null) {
            Toast.makeText(this, R.string.sign_in_refused, Toast.LENGTH_SHORT).show();
            return;
        }
        Account account = new Account(name, getIntent().getStringExtra("ACCOUNT_TYPE"));
        AccountManager accountManager = AccountManager.get(this);
        // A new account is created with its password, an existing one only gets the new password;
        // setAuthToken then caches the token under authType for later lookups.
        if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false))
            accountManager.addAccountExplicitly(account, password, null);
        else
            accountManager.setPassword(account, password);
        accountManager.setAuthToken(account, authType, authToken);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        // AccountAuthenticatorActivity hands this to the waiting response when it finishes.
        setAccountAuthenticatorResult(result);
        // The same bundle also goes back to a caller that started this activity for a result.
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }
}
