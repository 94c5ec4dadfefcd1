package ru.tormeto.voicelog.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service behind Google sign-in (Credential Manager), which
 * Robolectric doesn't have: a shadow of the platform CredentialManager, on the test class path
 * only (robolectric.properties). getCredential answers with a Google ID-token credential whose
 * token a test or a try has set in {@link #idToken}, else with "no credential".
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    /** The Google ID token the next sign-in gets; null means the device has no credential. */
    public static String idToken;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String token = idToken;
        executor.execute(() -> {
            if (token == null) {
                callback.onError(new GetCredentialException(
                        GetCredentialException.TYPE_NO_CREDENTIAL, "no credential"));
                return;
            }
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                    .setId("user@example.com").setIdToken(token).build();
            callback.onResult(new GetCredentialResponse(new Credential(
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.getData())));
        });
    }
}
