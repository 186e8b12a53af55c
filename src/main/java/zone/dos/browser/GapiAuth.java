/*
 * Exposes Google Sign-In to the page's JavaScript. requestLogin starts the sign-in intent through
 * the activity with request code 1, and the activity passes the result to onActivityResult. From
 * there, the account's id, email, photo URL and given name go to activity.onLoginSuccess. The
 * request and result codes are not checked. An ApiException is swallowed, so a failed sign-in
 * produces no callback.
 */
package zone.dos.browser;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GapiAuth {
    private final WebActivity activity;
    private final GoogleSignInClient googleSignInClient;

    GapiAuth(WebActivity activity) {
        this.activity = activity;
        // The default sign-in options are extended to also request the account's email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    @JavascriptInterface
    public void requestLogin() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            activity.onLoginSuccess(
                    account.getId(),
                    account.getEmail(),
                    account.getPhotoUrl() == null ? "null" : account.getPhotoUrl().toString(),
                    account.getGivenName()
            );
        } catch (ApiException e) { }
    }
}
