/*
 * Connects Java to the native emulator library. Static native methods push keys, mouse events,
 * volume and messages in, and pull frames and saved changes out. Messages coming from native code
 * enter through onJniMessage and pass through the wrapper installed by setOnJniMessage. For
 * persist messages, the wrapper appends the native change bytes in Encoder form. For output and
 * log messages, it replaces the message text with its encoded form. The frame buffer lives in
 * static fields and is reallocated only when the frame dimensions change.
 */
package zone.dos.app;

import java.nio.charset.StandardCharsets;

public class EmulatorNative {
    interface OnJniMessage {
        void onJniMessage(String message);
    }

    /**
     * The no-op default means messages that arrive before a listener is registered are dropped
     * instead of failing on null.
     */
    private static OnJniMessage onJniMessage = message -> {};

    public static void setOnJniMessage(final OnJniMessage onJniMessage) {
        EmulatorNative.onJniMessage = message -> {
            if (message.contains("ws-persist")) {
                // The size is queried first so the buffer handed to getChanges matches what native
                // code will fill.
                int size = getChangesSize();
                byte[] changes = new byte[size];
                getChanges(changes);
                message = message + "\"bundle\":\"" + Encoder.encodeToString(changes, 0, changes.length) + "\",";
            }

            if (message.contains("ws-stdout") || message.contains("ws-log") || message.contains("ws-warn") || message.contains("ws-err")) {
                // The message text runs from just after the marker to before the last two
                // characters. For {"message":"hi"}, start points at h and end excludes the closing
                // "}.
                int startIndex = message.indexOf("message\":\"") + "message\":\"".length();
                int endIndex = message.length() - 2;
                String dataStr = message.substring(startIndex, endIndex);
                String encoded = Encoder.encodeToString(dataStr.getBytes(StandardCharsets.UTF_8));
                // Only the text between the markers is replaced; the surrounding structure is kept
                // as is.
                message = message.substring(0, startIndex) + encoded + message.substring(endIndex);
            }

            onJniMessage.onJniMessage(message);
        };
    }

    public static void onJniMessage(String message) {
        onJniMessage.onJniMessage(message);
    }

    private static final byte[] EMPTY_ARRAY = new byte[0];
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] framePayload = new byte[0];
    private static int frameBufferUsed;

    public static byte[] getFramePayload() {
        int newFrameWidth = getFrameWidth();
        int newFrameHeight = getFrameHeight();
        if (frameWidth != newFrameWidth || frameHeight != newFrameHeight) {
            frameWidth = newFrameWidth;
            frameHeight = newFrameHeight;
            // Each pixel takes 3 bytes and each row one extra byte, so 320x200 gives 192000 + 200
            // = 192200 bytes.
            framePayload = new byte[newFrameWidth * newFrameHeight * 3 + newFrameHeight];
        }

        // updateFrame returns how many bytes it wrote; zero means there is no frame to hand out.
        // getFrameBufferSize reports this count so callers encode only the filled prefix.
        frameBufferUsed = updateFrame(framePayload);
        if (frameBufferUsed == 0) {
            return EMPTY_ARRAY;
        }

        return framePayload;
    }

    public static int getFrameBufferSize() { return frameBufferUsed; }

    public static native int  getChangesSize();
    public static native void getChanges(byte[] buffer);
    public static native int  updateFrame(byte[] buffer);
    public static native int getFrameWidth();
    public static native int getFrameHeight();
    public static native void addKey(int key, int action, long timeMillis);
    public static native void mouseMove(float x, float y, boolean relative, long timeMillis);
    public static native void mouseButton(int button, int action, long timeMillis);
    public static native void sendMessage(final String message);
    public static native void setVolume(float volume);
}
