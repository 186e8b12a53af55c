package zone.dos.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part: the app is launched from the manifest, and the page calls the bridges it got.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private WebActivity activity;
    private ShadowWebView page;

    @Before
    public void launch() {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        activity = Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
        page = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void startsFromTheManifestWithBothBridges() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WebApplication);
        assertEquals("http://localhost:8080/", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("gapiAuth") instanceof GapiAuth);
    }

    @Test
    public void signInGivesThePageTheAccount() {
        ((GapiAuth) page.getJavascriptInterface("gapiAuth")).requestLogin();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertNull(page.getLastEvaluatedJavascript());

        Intent account = new Intent().putExtra("id", "7").putExtra("email", "ann@example.com").putExtra("givenName", "Ann");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        assertEquals("onLoginSuccess(\"7\",\"ann@example.com\",\"null\",\"Ann\")", page.getLastEvaluatedJavascript());
    }
}
