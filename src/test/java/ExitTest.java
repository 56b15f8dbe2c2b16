/*
 * Moves the title cursor to row 5 and presses fire, then waits until the current MIDlet is no
 * longer an SMIDlet and canStart has turned true.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: 退出游戏 ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.boot();
        Phone.start();
        Phone.cursorTo(5);
        Phone.press(Phone.FIRE, "the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof SMIDlet));
        Phone.waitFor("the game thread to stop", () -> (boolean) Phone.get("canStart"));
    }
}
