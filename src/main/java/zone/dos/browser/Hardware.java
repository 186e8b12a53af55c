/*
 * The JavaScript interface object for the WebView. It forwards input events, volume changes and
 * messages to the native emulator or the plugin, and returns frames as encoded strings. It also
 * reads a JSON config from the base directory and writes files there one at a time. Writing
 * follows the order createFile, then any number of appendFile calls, then closeFile, all sharing
 * fileStream, so only one file is open at once. Methods that return strings report errors as text,
 * and an empty string means success.
 */
package zone.dos.browser;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import zone.dos.app.EmulatorNative;
import zone.dos.app.Encoder;

public class Hardware {
    private static final String TAG = "Hardware";

    private BufferedOutputStream fileStream = null;
    private final File baseDirectory = WebApplication.getBaseDirectory();

    Hardware() { }

    @JavascriptInterface
    public String getFramePayload() {
        // Java evaluates arguments left to right, so the frame is updated before its used size is
        // read. When there is no new frame, the array is empty and the size is 0.
        return Encoder.encodeToString(EmulatorNative.getFramePayload(), 0, EmulatorNative.getFrameBufferSize());
    }

    @JavascriptInterface
    public void addKey(int key, int action, long timeMillis) {
        EmulatorNative.addKey(key, action, timeMillis);
    }

    @JavascriptInterface
    public void mouseMove(float x, float y, boolean relative, long timeMillis) {
        EmulatorNative.mouseMove(x, y, relative, timeMillis);
    }

    @JavascriptInterface
    public void mouseButton(int button, int action, long timeMillis) {
        EmulatorNative.mouseButton(button, action, timeMillis);
    }

    @JavascriptInterface
    public void sendMessage(final String message) {
        WebApplication.EMULATOR.sendMessage(message);
    }

    @JavascriptInterface
    public String readConfig() {
        // The config path is resolved relative to the base directory.
        File config = new File(baseDirectory, ".jsdos/jsdos.json");
        StringBuilder result = new StringBuilder();
        try {

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(config)));
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with \n, so CRLF endings become LF and the result always ends
                // with a newline.
                result.append(line).append("\n");
            }
            reader.close();

        } catch (Exception e) {
            // Any failure, including a missing file, yields an empty JSON object.
            return "{}";
        }

        return result.toString();
    }

    @JavascriptInterface
    public String createFile(String filename) {
        if (fileStream != null) {
            return "Already have opened file, please close it before creating next one.";
        }

        File file = new File(baseDirectory, filename);
        try {
            String basePath = baseDirectory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve .. and symlinks. Adding a trailing separator stops a sibling
            // such as /data/files2 from matching base /data/files. For example, "../x" resolves to
            // /data/x and is rejected.
            if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                return "Can't create file outside of base directory: " + filename;
            }
            // FileOutputStream truncates an existing file. A missing parent directory raises an
            // IOException, whose message is returned.
            fileStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return e.getMessage();
        }

        return "";
    }

    @JavascriptInterface
    public String appendFile(String value) {
        if (fileStream == null) {
            return "Can't appendFile because it's not open.";
        }

        try {
            // The incoming value is Encoder text; only the decoded bytes are written.
            byte[] bytes = Encoder.decodeToBytes(value);
            fileStream.write(bytes);
            return "";
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
            return t.getMessage();
        }
    }

    @JavascriptInterface
    public String closeFile() {
        if (fileStream == null) {
            return "";
        }

        try {
            fileStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The stream is cleared even when close fails, so a new file can still be created.
        fileStream = null;

        return "";
    }

    @JavascriptInterface
    public void onVolumeChanged(float volume) {
        EmulatorNative.setVolume(volume);
    }
}
