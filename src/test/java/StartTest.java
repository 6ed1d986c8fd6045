/*
 * Starts the game through the harness, polls every 20 ms and records each change of shown screen
 * until the menu (state 1) appears, then checks that order, the elapsed time and the current
 * display.
 */
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the host starts Game; intro, demo notice and title lead to the main menu. */
public class StartTest {

    @Test
    public void startGoesThroughIntroNoticeAndTitleToTheMenu() {
        long started = System.currentTimeMillis();
        Harness.start();
        StringBuilder seen = new StringBuilder();
        int last = -1;
        while (System.currentTimeMillis() - started < 25000) {
            // The intro is recorded as 0 whatever screenState holds, so the sequence begins at 0.
            int shown = MainCanvas.introActive ? 0 : MainCanvas.screenState;
            if (shown != last) {
                seen.append(shown).append(' ');
                last = shown;
                // If the menu never appears, the loop ends after 25 s and the sequence assertion
                // fails.
                if (shown == 1) {
                    break;
                }
            }
            Harness.sleep(20);
        }
        long took = System.currentTimeMillis() - started;
        assertEquals("0 10 12 1 ", seen.toString());
        assertTrue("intro, notice and title take 11 s, took " + took, took >= 10500 && took < 20000);
        assertNotNull(Game.gameCanvas);
        assertTrue(Harness.current() instanceof MainCanvas);
        assertFalse(Harness.current() instanceof TextBox);
    }
}
