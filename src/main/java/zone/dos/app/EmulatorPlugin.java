/*
 * Loads the native emulator library and registers itself as the receiver of native messages; if
 * loading fails, it records the error and shows a toast. sendMessage routes messages from the
 * page. An install message first wipes and recreates the base directory, then has its path
 * appended. A run message runs on a dedicated thread that waits for any earlier run to finish, and
 * asks the activity to restart once the native call returns. setActivity must be called before a
 * run finishes or a native message arrives, since both dereference activity.
 */
package zone.dos.app;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import zone.dos.browser.WebActivity;
import zone.dos.browser.WebApplication;

public class EmulatorPlugin implements EmulatorNative.OnJniMessage {
    /**
     * This flag is true only while the native run call is in progress on the emulator thread.
     */
    public static final AtomicBoolean isRunning = new AtomicBoolean(false);

    private boolean canIUse;
    private String error;
    private Thread activeThread = null;
    private WebActivity activity = null;
    private final File baseDirectory = WebApplication.getBaseDirectory();

    public EmulatorPlugin(Context context) {
        try {
            System.loadLibrary("emulators");
            EmulatorNative.setOnJniMessage(this);
            canIUse = true;
        } catch (Throwable t) {
            canIUse = false;
            error = t.getMessage();
            Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public boolean isCanIUse() {
        return canIUse;
    }

    public String getError() {
        return error;
    }

    public void sendMessage(String string) {
        if (string.startsWith("wc-install")) {
            prepareBaseDirectory();
            // The absolute path and a newline are appended directly to the end of the install
            // message.
            string = string + baseDirectory.getAbsolutePath() + "\n";
        }

        if (string.startsWith("wc-run")) {
            if (activeThread != null) {
                //noinspection EmptyCatchBlock
                try {
                    // This blocks the caller until the previous run's thread ends; an interruption
                    // simply stops the wait.
                    activeThread.join();
                } catch (InterruptedException e) {
                }
            }

            final String finalString = string;
            activeThread = new Thread(() -> {
                isRunning.set(true);

                EmulatorNative.sendMessage(finalString);
                // The native run call blocks for the whole session, so the restart is posted to
                // the UI thread only after it returns.
                activity.runOnUiThread(() -> activity.restartApp());

                isRunning.set(false);
            }, "emulator-thread");
            activeThread.start();
        } else {
            EmulatorNative.sendMessage(string);
        }
    }

    private void prepareBaseDirectory() {
        remove(baseDirectory);
        baseDirectory.mkdir();
    }

    private void remove(File file) {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
            for (File subFile : file.listFiles()) {
                remove(subFile);
            }
        }
        if (!file.delete()) {
            Log.w("EmulatorPlugin", "Can't delete file " + file);
        }
    }

    @Override
    public void onJniMessage(String message) {
        activity.onServerMessage(message);
    }

    public void setActivity(WebActivity webActivity) {
        activity = webActivity;
    }
}
