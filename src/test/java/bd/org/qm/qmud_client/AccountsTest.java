/*
 * Drives the account flow under Robolectric against the API the tests run with: addAccount's
 * intent, the sign-in screen, what ends up in AccountManager, getAuthToken's fallbacks, token
 * labels and the kept device id. The passwords secret and wrong are the ones the server accepts
 * and refuses.
 */
package bd.org.qm.qmud_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import bd.org.qm.qmud_client.management.ApiSession;
import bd.org.qm.speech.R;
import bd.org.qm.speech.SpeechTestBase;

import org.galrerio.commons.PrefBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends SpeechTestBase {

    /**
     * The account type that addAccount's intent must carry and that accounts are filtered by.
     */
    private static final String TYPE = "bd.org.qm.qmud_client";
    private final QuantumAuthenticator authenticator = new QuantumAuthenticator(RuntimeEnvironment.getApplication());
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
    private final Account alice = new Account("alice", TYPE);

    private AuthenticatorActivity signIn(String password) throws Exception {
        // addAccount answers with an intent for AuthenticatorActivity rather than a token; the
        // asserts pin the extras the activity reads.
        Intent intent = authenticator.addAccount(null, TYPE, "Full access", null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TYPE, intent.getStringExtra("ACCOUNT_TYPE"));
        assertEquals("Full access", intent.getStringExtra("AUTH_TYPE"));
        assertTrue(intent.getBooleanExtra("IS_ADDING_ACCOUNT", false));

        // setup runs the activity through create, start and resume, so the click listener is wired
        // before performClick.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.accountName)).setText("alice");
        ((EditText) activity.findViewById(R.id.accountPassword)).setText(password);
        // The click only starts the sign-in task, so callers must wait for its outcome.
        activity.findViewById(R.id.signIn).performClick();
        return activity;
    }

    @Test
    public void addingAnAccountSignsInAtTheServer() throws Exception {
        AuthenticatorActivity activity = signIn("secret");
        // Finishing shows onSignInFinished ran with a token, the only path that calls finish.
        waitFor(activity::isFinishing);
        assertEquals("secret", accounts.getPassword(alice));
        String token = accounts.peekAuthToken(alice, "Full access");
        assertNotNull(token);
        Intent result = shadowOf(activity).getResultIntent();
        // The result intent's token must equal the cached one, as both come from the same reply.
        assertEquals(token, result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertEquals("alice", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void refusedSignInAddsNoAccount() throws Exception {
        AuthenticatorActivity activity = signIn("wrong");
        // A refused sign-in shows a toast and keeps the screen open, so the wait is on the toast,
        // not on finishing.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign-in refused", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No account of the type exists, since the refused path returns before
        // addAccountExplicitly.
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
    }

    @Test
    public void getAuthTokenUsesCacheThenPasswordThenSignInScreen() throws Exception {
        // An unknown token type gets an error bundle even though the account does not exist yet.
        Bundle unsupported = authenticator.getAuthToken(null, alice, "Other", null);
        assertEquals("Unsupported AuthTokenType", unsupported.getString(AccountManager.KEY_ERROR_MESSAGE));

        accounts.addAccountExplicitly(alice, "secret", null);
        accounts.setAuthToken(alice, "Read only", "cached");
        // A cached token of a known type comes back as stored.
        assertEquals("cached", authenticator.getAuthToken(null, alice, "Read only", null).getString(AccountManager.KEY_AUTHTOKEN));

        // With no cached Full access token the stored password signs in again, giving a token
        // other than the cached one.
        String fresh = authenticator.getAuthToken(null, alice, "Full access", null).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(fresh);
        assertNotEquals("cached", fresh);

        accounts.setPassword(alice, "wrong");
        // With the password now refused, getAuthToken falls back to an intent for the sign-in
        // screen that names the account so its field is prefilled.
        Intent intent = authenticator.getAuthToken(null, alice, "Full access", null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("alice", intent.getStringExtra("ACCOUNT_NAME"));
    }

    @Test
    public void registeredAuthenticatorLabelsTokenTypes() {
        // Binding with the authenticator action must give a binder, as AccountManager's binding
        // would.
        assertNotNull(Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        assertEquals("Read only access to an Quantum Account", authenticator.getAuthTokenLabel("Read only"));
        // Unknown types get the type name followed by (Label).
        assertEquals("Other (Label)", authenticator.getAuthTokenLabel("Other"));
    }

    @Test
    public void deviceIdIsKeptAcrossSessions() throws Exception {
        String first = new ApiSession(RuntimeEnvironment.getApplication(), null).getDeviceId();
        // The static instance is cleared by reflection, so the matching id cannot come from the
        // old PrefBus object.
        java.lang.reflect.Field instance = PrefBus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertNotNull(first);
        assertEquals(first, new ApiSession(RuntimeEnvironment.getApplication(), "s").getDeviceId());
    }
}
