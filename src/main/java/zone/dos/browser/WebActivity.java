/*
 * Hosts the page in a JavaScript-enabled WebView tied to the shared emulator engine and to
 * sign-in. onCreate registers the activity with the engine, adds the hardware bridge only when the
 * engine reports it usable, adds the gapiAuth bridge, then loads the start URL. Results go back to
 * the page by evaluating its global functions with JSON-quoted string arguments.
 */
package zone.dos.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import zone.dos.R;

public class WebActivity extends Activity {
    private WebView webView;
    private GapiAuth gapiAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebApplication.EMULATOR.setActivity(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without the engine the page gets no hardware bridge.
        if (WebApplication.EMULATOR.isCanIUse()) {
            webView.addJavascriptInterface(new Hardware(), "hardware");
        }
        gapiAuth = new GapiAuth(this);
        webView.addJavascriptInterface(gapiAuth, "gapiAuth");
        setContentView(webView);
        webView.loadUrl(getString(R.string.start_url));
    }

    /**
     * Messages come on the engine's thread; the page gets them on the UI thread.
     */
    public void onServerMessage(String message) {
        // JSONObject.quote turns the message into a JavaScript string literal, so quotes or
        // newlines inside it cannot break the call.
        runOnUiThread(() -> webView.evaluateJavascript(
                "onServerMessage(" + JSONObject.quote(message) + ")", null));
    }

    void onLoginSuccess(String id, String email, String photoUrl, String givenName) {
        webView.evaluateJavascript("onLoginSuccess(" + JSONObject.quote(id) + "," + JSONObject.quote(email) + ","
                + JSONObject.quote(photoUrl) + "," + JSONObject.quote(givenName) + ")", null);
    }

    public void restartApp() {
        // The new instance is started before this one finishes, so the page comes back in a fresh
        // WebView.
        startActivity(new Intent(this, WebActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 1, the code the sign-in request is started with, is passed to GapiAuth.
        if (requestCode == 1) {
            gapiAuth.onActivityResult(requestCode, resultCode, data);
        }
    }
}
