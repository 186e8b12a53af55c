/*
 * Sets the shared base directory to the app's private files directory and creates the single
 * EmulatorPlugin, exposed through static fields.
 */
package zone.dos.browser;

import android.app.Application;

import java.io.File;

import zone.dos.app.EmulatorPlugin;

public class WebApplication extends Application {
    public static EmulatorPlugin EMULATOR;
    private static File baseDirectory = new File(".");

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before the plugin is created, because EmulatorPlugin captures the base
        // directory when it is constructed.
        baseDirectory = getFilesDir().getAbsoluteFile();
        EMULATOR = new EmulatorPlugin(this);
    }

    public static File getBaseDirectory() {
        return baseDirectory;
    }
}
