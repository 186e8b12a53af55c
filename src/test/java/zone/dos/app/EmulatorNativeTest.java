package zone.dos.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that messages from the engine follow on their way to the page; the persist bundle is
 * checked through the app's run.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorNativeTest {
    private final List<String> handedOn = new ArrayList<>();

    @Test
    public void textMessagesAreEncodedAndOthersUntouched() {
        EmulatorNative.setOnJniMessage(handedOn::add);
        for (String name : new String[] {"ws-stdout", "ws-log", "ws-warn", "ws-err"}) {
            EmulatorNative.onJniMessage("{\"name\":\"" + name + "\",\"message\":\"hi\"}");
            assertEquals("{\"name\":\"" + name + "\",\"message\":\"aGk=\"}", handedOn.remove(0));
        }
        EmulatorNative.onJniMessage("{\"name\":\"ws-exit\"}");
        assertEquals(List.of("{\"name\":\"ws-exit\"}"), handedOn);
    }
}
