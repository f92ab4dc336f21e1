package bd.org.qm.qmud_client;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import bd.org.qm.qmud_client.management.ApiSession;

/**
 * Account authenticator for AccountManager. It issues tokens only for the "Read only" and "Full
 * access" types, and it sends any interactive sign-in to AuthenticatorActivity.
 */
public class QuantumAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = QuantumAuthenticator.class.getSimpleName();

    // Authentication Service context
    private Context context;

    /**
     * @param context authentication context
     */
    public QuantumAuthenticator(Context context) {
        super(context);
        // Kept so later calls can build intents and reach AccountManager and ApiSession.
        this.context = context;
    }

    /**
     * Aim: Add User account
     *
     * Returns the intent that launches the AuthenticatorActivity for adding an account.
     * @param accountAuthenticatorResponse callback mechanism between AuthenticatorService and AccountManager
     * @param accountType for which Authenticator should create account
     * @param authTokenType for which AuthTokenType Authenticator should create account
     * @param strings optional requiredFeatures required by the Authenticator
     * @param bundle optional key value pairs
     * @return Bundle where the intent to launch the AuthenticatorActivity for adding an account is set
     * @throws NetworkErrorException
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType,
                             String[] strings, Bundle bundle) throws NetworkErrorException {
        Log.d("qmud_client", TAG + ":addAccount()");

        // No account is created here. AccountManager starts this intent, and the response extra
        // lets the activity report the result back to the waiting caller.
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);

        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    /**
     * Returning null means no property editing screen is offered.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        return null;
    }

    /**
     * @param accountAuthenticatorResponse callback mechanism between AuthenticatorService and AccountManager
     * @param account account
     * @return null, confirming credentials is not supported
     * @throws NetworkErrorException
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) throws NetworkErrorException {
        return null;
    }

    /**
     * Aim: get AuthToken from User Name, Password & authTokenType
     * @param accountAuthenticatorResponse callback mechanism between AuthenticatorService and AccountManager
     * @param account account which should be authenticated
     * @param authTokenType type of AuthToken
     * @return Bundle containing either the result or the Intent to launch the AuthenticatorActivity
     * @throws NetworkErrorException
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account,
                               String authTokenType, Bundle bundle) throws NetworkErrorException {
        Log.d("qmud_client", TAG + ":getAuthToken()");

        //Check Auth type support
        if (!(authTokenType.equals("Read only") ||
                authTokenType.equals("Full access"))) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Unsupported AuthTokenType");
            return result;
        }

        // Check if AccountManager has authToken already stored
        final AccountManager am = AccountManager.get(context);
        // A cached token is returned as is, without contacting the server.
        String authToken = am.peekAuthToken(account, authTokenType);
        Log.d("qmud_client", TAG + ":peekAuthToken = " + (TextUtils.isEmpty(authToken) ? "empty" : "present"));

        // If accountManager authToken is empty & password is stored then re-authenticate the user
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);

            // With no stored password there is nothing to retry with, so control falls through to
            // the login intent.
            if (password != null) {
                Log.d("qmud_client", TAG + ":reAuthenticating");
                // Sign-in runs on the calling thread. A null or empty result also leads to the
                // login intent below.
                authToken = QuantumAccount.userSignIn(new ApiSession(context, null),
                        account.name, password, authTokenType);
            }
        }

        // If we have authToken then return the result bundle
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // else ask for the password
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);

        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     *
     * @param authTokenType type of AuthToken
     * @return A human readable label for the given authTokenType value
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {

        // Unknown types still get a label built from the type name, e.g. "Foo" becomes "Foo
        // (Label)".
        switch (authTokenType) {
            case "Read only":
                return "Read only access to an Quantum Account";
            case "Full access":
                return "Full access to an Quantum Account";
            default:
                return authTokenType + " (Label)";
        }
    }

    /**
     * @param accountAuthenticatorResponse callback mechanism between AuthenticatorService and AccountManager
     * @param account account
     * @return null, updating credentials is not supported
     * @throws NetworkErrorException
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                    Account account, String s, Bundle bundle) throws NetworkErrorException {
        return null;
    }

    /**
     * Checks whether Quantum Account support required Features
     * @param accountAuthenticatorResponse
     * @param account
     * @param requiredFeatures
     * @return A Bundle result, always reporting no support
     * @throws NetworkErrorException
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse,
                              Account account, String[] requiredFeatures) throws NetworkErrorException {
        // Any requiredFeatures list, including an empty one, is answered with false.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
