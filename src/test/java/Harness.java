import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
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

    /** The menu canvas that took the last key on a menu; its thread acts on what the key started. */
    static MainCanvas menuTook;

    /** Presses a key on the screen that shows, as the emulator hands it on. */
    static void press(int keyCode) {
        Displayable d = current();
        if (d instanceof GameScreen) {
            ((GameScreen) d).keyPressed(keyCode);
        } else {
            menuTook = (MainCanvas) d;
            menuTook.keyPressed(keyCode);
        }
    }

    /** The menu's thread has finished starting, continuing or restarting a level. */
    static boolean menuDone() {
        return menuTook == null || menuTook.pendingAction == 0;
    }

    static void release(int keyCode) {
        Displayable d = current();
        if (d instanceof GameScreen) {
            ((GameScreen) d).keyReleased(keyCode);
        } else if (d instanceof MainCanvas) {
            ((MainCanvas) d).keyReleased(keyCode);
        }
    }

    /** Presses and releases a key on the screen that shows. */
    static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    static void action(int gameAction) {
        key(code(gameAction));
    }

    /** Holds a key for the given time, then releases it. */
    static void hold(int keyCode, long millis) {
        press(keyCode);
        sleep(millis);
        release(keyCode);
    }

    /** Chooses the soft-key command with this label on the screen that shows. */
    static void command(String label) {
        Displayable d = current();
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                ((CommandListener) d).commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /**
     * Waits for the main menu, then moves its cursor to a row with DOWN and chooses it with FIRE;
     * a row of -1 only waits.
     */
    static void menu(int row) {
        waitForScreen("main menu", 1, 5000);
        if (row < 0) {
            return;
        }
        MainCanvas menu = (MainCanvas) current();
        while (menu.menuCursor != row) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** The bombs of the level last waited for; each load from the menu builds them anew. */
    static Object levelShown;

    /** Waits for the main canvas to show a screen state. */
    static void waitForScreen(String what, final int screenState, long millis) {
        waitFor(what, new Condition() {
            public boolean holds() {
                return current() instanceof MainCanvas && MainCanvas.screenState == screenState;
            }
        }, millis);
    }

    /** Waits for the game screen to show. */
    static void waitForPlay(String what, long millis) {
        waitFor(what, new Condition() {
            public boolean holds() {
                return menuDone() && current() == Game.gameCanvas;
            }
        }, millis);
    }

    /** Waits for GAMEOVER: the hero killed or the power cell lost. */
    static void waitForGameOver(String what, long millis) {
        waitFor(what, new Condition() {
            public boolean holds() {
                return GameScreen.gameOver;
            }
        }, millis);
    }

    /** Waits for a level to finish loading; it shows paused. */
    static void waitForLevel(final int level) {
        waitFor("level " + level, new Condition() {
            public boolean holds() {
                return menuDone() && Game.bombs != levelShown && Game.playing && Game.level == level
                        && !GameScreen.loading && current() == Game.gameCanvas && GameScreen.paused;
            }
        }, 10000);
        levelShown = Game.bombs;
    }

    /** From play or the main menu: the level loader, '*', the digits, '*'. */
    static void loadLevel(int level) {
        if (current() == Game.gameCanvas) {
            command("Menu");
        }
        menu(-1);
        key('*');
        String digits = String.valueOf(level);
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
        key('*');
        waitForLevel(level);
    }

    /** Walks with a direction key held until the hero's x passes the given pixel. */
    static void walkTo(final int x) {
        final boolean right = Hero.x < x;
        int keyCode = code(right ? Canvas.RIGHT : Canvas.LEFT);
        press(keyCode);
        waitFor("hero at x " + x, new Condition() {
            public boolean holds() {
                return right ? Hero.x >= x : Hero.x <= x;
            }
        }, 15000);
        release(keyCode);
    }

    /**
     * The way through the levels whose hero starts at cell (12, 1) with a small bomb at (12, 4)
     * and a base at (12, 9): unpause, collect the bomb, drop it armed at the base, run back.
     */
    static void bombTheFirstBase() {
        action(Canvas.FIRE);
        walkTo(100);
        assertTrue(Hero.pickups > 0);
        action(Canvas.FIRE);
        walkTo(50);
        waitFor("the base destroyed", new Condition() {
            public boolean holds() {
                return !Game.bases[0].visible;
            }
        }, 6000);
    }
}
