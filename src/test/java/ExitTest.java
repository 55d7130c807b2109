import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, the main menu's last item, destroys the MIDlet; it runs in a JVM of its own.
 */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.toMainMenu();
        Phone.press(-1);
        assertEquals(5, canvas.mainMenuSel[0]);
        // No paint follows the one that ends the game, so the key is not released.
        canvas.keyPressed(-5);
        Phone.await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(ExampleMIDlet.instance) == null);
        assertFalse(canvas.running);
    }
}
