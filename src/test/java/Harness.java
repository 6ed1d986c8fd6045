import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in headless MicroEmulator, in this JVM, and drives it the way a player does:
 * keys and soft-key commands go through the emulator's display to the screen that shows.
 */
public class Harness {

    interface Condition {
        boolean holds();
    }

    /** The host starts Game, as the emulator's window does. */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
    }

    /** Starts the MIDlet and waits through intro, demo notice and title for the main menu. */
    static void startToMenu() {
        start();
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return !MainCanvas.introActive && MainCanvas.screenState == 1 && current() instanceof MainCanvas;
            }
        }, 20000);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + errorText());
            }
            sleep(20);
        }
    }

    static String errorText() {
        Displayable d = current();
        return d instanceof TextBox ? " (ERROR box: " + ((TextBox) d).getString() + ")" : "";
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static int code(int gameAction) {
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** Presses and releases a key on the screen that shows. */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sleep(30);
    }

    static void action(int gameAction) {
        key(code(gameAction));
    }

    /** Holds a key for the given time, then releases it. */
    static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
    }

    /** Chooses the soft-key command with this label on the screen that shows. */
    static void command(String label) {
        Displayable d = current();
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                sleep(30);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Moves the main-menu cursor to a row with DOWN and chooses it with FIRE. */
    static void menu(int row) {
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return current() instanceof MainCanvas && MainCanvas.screenState == 1;
            }
        }, 5000);
        MainCanvas menu = (MainCanvas) current();
        while (menu.menuCursor != row) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** Waits for a level to finish loading; it shows paused. */
    static void waitForLevel(final int level) {
        waitFor("level " + level, new Condition() {
            public boolean holds() {
                return Game.playing && Game.level == level && !GameScreen.loading && current() == Game.gameCanvas
                        && GameScreen.paused;
            }
        }, 10000);
        assertTrue(GameScreen.paused);
    }
}
