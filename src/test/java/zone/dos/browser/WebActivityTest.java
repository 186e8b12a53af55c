/*
 * Launches WebActivity through the launch intent the manifest declares, then keeps the shadow of
 * its WebView, the hardware bridge and the base directory. Each test calls a bridge as the page
 * would and reads back the last script the activity evaluated on the page. Engine replies are
 * posted to the main looper, so awaitMessage polls while idling that looper. The text messages
 * checked here carry their payload Base64-encoded in the message field.
 */
package zone.dos.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import zone.dos.app.EmulatorPlugin;
import zone.dos.app.Encoder;

/**
 * The page's part: the app is launched from the manifest, and the page calls the bridges it got.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private WebActivity activity;
    private ShadowWebView page;
    private Hardware hardware;
    private File base;

    @Before
    public void launch() {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        activity = Robolectric.buildActivity(WebActivity.class, launcher).setup().get();
        // The content view's only child is the WebView given to setContentView; its shadow records
        // the loaded URL, the bridges and the last evaluated script.
        page = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // This is null when the engine reports it cannot be used, which
        // startsFromTheManifestWithBothBridges rules out.
        hardware = (Hardware) page.getJavascriptInterface("hardware");
        base = WebApplication.getBaseDirectory();
    }

    /** The message of the page's last onServerMessage(...) call. */
    private String message() throws Exception {
        String script = page.getLastEvaluatedJavascript();
        // The script is onServerMessage("..."); after the prefix is cut, nextValue reads just the
        // quoted literal and stops before the closing parenthesis, which undoes JSONObject.quote.
        return (String) new JSONTokener(script.substring("onServerMessage(".length())).nextValue();
    }

    /** The decoded text of the page's last message. */
    private String text() throws Exception {
        // For example, a message field of "aGk=" gives the text "hi".
        return new String(Encoder.decodeToBytes(new JSONObject(message()).getString("message")));
    }

    /** Lets the UI thread run until the page's last message holds the given part. */
    private void awaitMessage(String part) throws Exception {
        // At most 500 rounds of 10 ms, about 5 seconds; String.valueOf covers the null seen before
        // any script has run.
        for (int i = 0; i < 500 && !String.valueOf(page.getLastEvaluatedJavascript()).contains(part); i++) {
            Thread.sleep(10);
            // Idling runs the tasks posted by runOnUiThread from the engine's thread, which would
            // otherwise never reach the page.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last message is the failure text, so a timeout shows what did arrive.
        assertTrue(message(), message().contains(part));
    }

    @Test
    public void startsFromTheManifestWithBothBridges() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WebApplication);
        assertEquals("http://localhost:8080/", page.getLastLoadedUrl());
        assertNotNull(hardware);
        assertTrue(page.getJavascriptInterface("gapiAuth") instanceof GapiAuth);
    }

    @Test
    public void signInGivesThePageTheAccount() {
        ((GapiAuth) page.getJavascriptInterface("gapiAuth")).requestLogin();
        // requestLogin starts the sign-in screen for a result, and its code must be 1 for
        // WebActivity to pass the result on.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);

        // The empty intent has no id extra, so the sign-in stub reports a failure and nothing is
        // evaluated on the page.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertNull(page.getLastEvaluatedJavascript());

        Intent account = new Intent().putExtra("id", "7").putExtra("email", "ann@example.com").putExtra("givenName", "Ann");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        // The missing photoUrl arrives as the four-letter string "null", not as a JavaScript null.
        assertEquals("onLoginSuccess(\"7\",\"ann@example.com\",\"null\",\"Ann\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void installWipesTheBaseDirectoryAndHandsOnItsPath() throws Exception {
        File old = new File(base, "old");
        assertTrue(old.createNewFile());
        // The trailing newline still counts as the install command; the reply's text is the
        // absolute base path.
        hardware.sendMessage("wc-install\n");
        assertFalse(old.exists());
        assertTrue(base.isDirectory());
        assertEquals(base.getAbsolutePath(), text());
    }

    @Test
    public void runReachesThePagePersistsAndRestartsAndASecondRunWaits() throws Exception {
        hardware.sendMessage("wc-run");
        awaitMessage("ws-stdout");
        assertEquals("running", text());
        // Key code 65 is pressed while running, and "QQ==" in the persist message below is that
        // single byte in Base64.
        hardware.addKey(65, 1, 0);

        Thread second = new Thread(() -> hardware.sendMessage("wc-run"));
        second.start();
        second.join(300);
        // The second run is still blocked after 300 ms because the first is running; it goes on
        // only after wc-exit.
        assertTrue(second.isAlive());
        hardware.sendMessage("wc-exit");
        second.join();

        // The first run's persist, once, and restart were queued before the second run started.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("{\"name\":\"ws-persist\",\"bundle\":\"QQ==\",", message());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        awaitMessage("ws-stdout");
        hardware.sendMessage("wc-exit");
        // Waiting for the engine to stop keeps this run from leaking into the next test.
        while (EmulatorPlugin.isRunning.get()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void otherMessagesGoToTheEngineAsTheyAre() throws Exception {
        // Text that is not a known command comes back unchanged inside a ws-warn message.
        hardware.sendMessage("{\"a\":\"b\"}");
        assertTrue(message().contains("ws-warn"));
        assertEquals("{\"a\":\"b\"}", text());
    }

    @Test
    public void framesAreReadOnceEach() {
        // The first read drains any frame already waiting, so the empty result that follows proves
        // each frame is read once.
        hardware.getFramePayload();
        assertEquals("", hardware.getFramePayload());
        hardware.addKey(65, 1, 0);
        byte[] frame = Encoder.decodeToBytes(hardware.getFramePayload());
        // 320 * 200 * 3 = 192000, plus 200, gives 192200 bytes.
        assertEquals(320 * 200 * 3 + 200, frame.length);
        assertArrayEquals(new byte[] {65, (byte) 190, 0}, new byte[] {frame[0], frame[1], frame[2]});
        assertEquals("", hardware.getFramePayload());
    }

    @Test
    public void inputReachesTheEngine() throws Exception {
        hardware.addKey(65, 1, 100);
        // The engine answers each input call with text: floats get two decimals and true gives
        // relative.
        assertEquals("addKey 65 1 100", text());
        hardware.mouseMove(1.5f, 2f, true, 101);
        assertEquals("mouseMove 1.50 2.00 relative 101", text());
        hardware.mouseButton(0, 1, 102);
        assertEquals("mouseButton 0 1 102", text());
    }

    @Test
    public void volumeReachesTheEngine() throws Exception {
        hardware.onVolumeChanged(0.5f);
        assertEquals("setVolume 0.50", text());
    }

    @Test
    public void writesAFileInChunks() throws Exception {
        // An empty reply means success; "aGVs" decodes to "hel" and "bG8=" to "lo", which together
        // make "hello".
        assertEquals("", hardware.createFile("a.bin"));
        assertEquals("", hardware.appendFile("aGVs"));
        assertEquals("", hardware.appendFile("bG8="));
        assertEquals("", hardware.closeFile());
        assertEquals("hello", new String(Files.readAllBytes(new File(base, "a.bin").toPath())));
    }

    @Test
    public void fileErrorsComeBackAsText() {
        hardware.createFile("a.bin");
        // Only one file may be open at a time, and errors come back as text, not as exceptions.
        assertEquals("Already have opened file, please close it before creating next one.", hardware.createFile("b.bin"));
        hardware.closeFile();
        assertEquals("Can't appendFile because it's not open.", hardware.appendFile("QQ=="));
        // A path that leaves the base directory is refused.
        assertEquals("Can't create file outside of base directory: ../x", hardware.createFile("../x"));
    }

    @Test
    public void readsTheConfig() throws Exception {
        assertEquals("{}", hardware.readConfig());
        File config = new File(base, ".jsdos/jsdos.json");
        assertTrue(config.getParentFile().mkdirs());
        Files.write(config.toPath(), "{\r\n\"a\":1}".getBytes());
        // With no config the reply is "{}"; once it exists, CRLF becomes LF and a final newline is
        // added.
        assertEquals("{\n\"a\":1}\n", hardware.readConfig());
    }
}
