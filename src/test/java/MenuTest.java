/*
 * Drives the main menu, the options, instructions and credits screens, the level loader, the
 * host's pause, resume and exit calls, and the TDMEDEMO save record, all in one MIDlet run. The
 * tests run in name order and each starts where the previous one stopped. For example,
 * b_restartLevel begins in play because a_menuAndContinue ended there, and j_progressKept restarts
 * the MIDlet to read back the keys and level that earlier tests saved. The screen states compared
 * are 1 for the main menu, 2 for the credits, 3 for the instructions, 4 for the confirm box, 5 for
 * the end of the game, 6 for the options and 9 for the level entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 10-17, 19 and 20: the menus, the loader, saved progress and the host's calls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Kept from start so that i_exit can still ask the host for this MIDlet's context after Exit
     * has destroyed it.
     */
    static MIDlet game;

    @BeforeClass
    public static void start() {
        Harness.startToMenu();
        game = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Casts whatever shows, so callers use it only while a menu canvas is showing.
     */
    static MainCanvas menu() {
        return (MainCanvas) Harness.current();
    }

    /** Job 10: Continue starts the saved level when none plays, and returns to it as it was. */
    @Test
    public void a_menuAndContinue() {
        // Row 1 is Continue; with no level playing it loads the saved level, which is level 1 in
        // this fresh run.
        Harness.menu(1);
        Harness.waitForLevel(1);
        Harness.action(Canvas.FIRE);
        // Walking to x 48 collects the first bomb, which the pickup count of 1 checks after the
        // return.
        Harness.walkTo(48);
        Harness.command("Menu");
        Harness.menu(-1);
        assertTrue(GameScreen.paused);
        int heroX = Hero.x;
        // Each load builds a new bombs array, so finding the same array afterward proves that
        // Continue resumed the level instead of reloading it.
        Object bombs = Game.bombs;
        Harness.menu(1);
        Harness.waitForPlay("the level again", 3000);
        assertSame(bombs, Game.bombs);
        assertEquals(heroX, Hero.x);
        assertEquals(1, Hero.pickups);
    }

    /** Job 11: Restart Level reloads the level at the score it began with, less 100. */
    @Test
    public void b_restartLevel() {
        Harness.command("Menu");
        // Setting a known start score lets the trace be checked: 350 less 100 gives the 250 that
        // both the score and the new start score must hold.
        Game.levelStartScore = 350;
        Harness.menu(2);
        Harness.waitForPlay("the level reloaded", 5000);
        // x 6, no pickups and a bomb that isn't flying show that the hero and the bombs were reset
        // to the level's start.
        assertEquals(6, Hero.x);
        assertEquals(250, Game.score);
        assertEquals(250, Game.levelStartScore);
        assertEquals(0, Hero.pickups);
        assertFalse(Game.bombs[0].flying);
    }

    /** Job 12: rebind rows; a taken key leaves its row unbound and Save refuses; Back discards. */
    @Test
    public void c_options() {
        Harness.command("Menu");
        Harness.menu(3);
        assertEquals(6, MainCanvas.screenState);
        MainCanvas options = menu();
        // '0' is the default key of the ninth row, Move Right; UP from the first row wraps to that
        // row.
        assertEquals('0', MainCanvas.keyMoveRight);
        Harness.action(Canvas.UP);
        assertEquals("the cursor wraps to the ninth row", 8, options.menuCursor);
        Harness.action(Canvas.FIRE);
        Harness.key('5');
        assertEquals('5', MainCanvas.keyMoveRight);
        Harness.action(Canvas.DOWN);
        Harness.action(Canvas.FIRE);
        Harness.key('1');
        assertEquals('1', MainCanvas.keyBombDrop);
        // Binding '1' to row 0 takes it from keyBombPause, which held it, and leaves that row at
        // 0, unbound.
        assertEquals("taken from Drop Bomb", 0, MainCanvas.keyBombPause);
        Harness.command("Save");
        // An unbound row makes Save refuse: keyEditIndex becomes -2 and the options screen stays
        // up.
        assertEquals("refused", -2, options.keyEditIndex);
        assertEquals(6, MainCanvas.screenState);
        // These presses bind '3' so that no row is left unbound, and the next Save succeeds,
        // returns to the main menu and copies the rows into GameScreen's key fields.
        Harness.action(Canvas.FIRE);
        Harness.action(Canvas.DOWN);
        Harness.action(Canvas.FIRE);
        Harness.key('3');
        Harness.command("Save");
        assertEquals(1, MainCanvas.screenState);
        assertEquals('1', GameScreen.setBombKey);
        assertEquals('3', GameScreen.dropBombKey);
        assertEquals('5', GameScreen.pauseKey);

        // Back discards the edit: the options field shows '9', but GameScreen keeps the saved '1'.
        Harness.menu(3);
        Harness.action(Canvas.FIRE);
        Harness.key('9');
        assertEquals('9', MainCanvas.keyBombDrop);
        Harness.command("Back");
        assertEquals(1, MainCanvas.screenState);
        assertEquals('1', GameScreen.setBombKey);
    }

    /** Job 13: the instructions scroll with UP and DOWN and stop at their bounds. */
    @Test
    public void d_instructions() {
        Harness.menu(4);
        assertEquals(3, MainCanvas.screenState);
        final MainCanvas screen = menu();
        // Scroll bounds are in font heights; the holds are long enough to reach both ends, -12
        // lines going down and +2 lines going up.
        final int font = screen.font.getHeight();
        Harness.hold(Harness.code(Canvas.DOWN), 3500);
        assertEquals(-12 * font, screen.scrollOffset);
        Harness.hold(Harness.code(Canvas.UP), 4500);
        assertEquals(2 * font, screen.scrollOffset);
        Harness.command("Back");
        assertEquals(1, MainCanvas.screenState);
        // Back returns to the main menu with the cursor still on Instructions, row 4.
        assertEquals(4, screen.menuCursor);
    }

    /** Job 14: the credits scroll up by themselves. */
    @Test
    public void e_about() {
        Harness.menu(5);
        assertEquals(2, MainCanvas.screenState);
        int start = menu().scrollOffset;
        Harness.sleep(1000);
        // The credits move with no key pressed, so after 1 s the offset must have dropped by more
        // than 5.
        assertTrue(menu().scrollOffset < start - 5);
        Harness.command("Back");
        assertEquals(1, MainCanvas.screenState);
    }

    /**
     * In MIDP the key codes of the digit keys and '*' equal their character codes, so each
     * character is passed on as it is.
     */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            Harness.key(keys.charAt(i));
        }
    }

    /** Job 15: the level loader: digits, 0 cancels, 100 and up need the code; past 10 ends. */
    @Test
    public void f_levelLoader() {
        Harness.menu(-1);
        // '*', the digits, then '*' enters a level; entering 0 cancels back to the main menu.
        type("*0*");
        assertEquals("0 cancels", 1, MainCanvas.screenState);
        // Without the closing '*' the loader stays open in state 9 with 12 typed.
        type("*12");
        assertEquals(9, MainCanvas.screenState);
        assertEquals(12, menu().levelInput);
        Harness.command("Back");
        // Level 100 is refused while allLevelsUnlocked is false; typing 2555857 in the same way
        // sets that flag.
        type("*100*");
        assertEquals("refused", 1, MainCanvas.screenState);
        assertFalse(Game.allLevelsUnlocked);
        type("*2555857*");
        assertTrue("AllLvls", Game.allLevelsUnlocked);
        type("*4*");
        Harness.waitForLevel(4);
        assertEquals(0, Game.score);

        Harness.command("Menu");
        Harness.menu(-1);
        // Level 11 lies past the last level, so the loader shows the end-of-game screen (state 5)
        // and play stops.
        type("*11*");
        Harness.waitForScreen("the end of the game", 5, 5000);
        assertFalse(Game.playing);
    }

    /** Job 19: the host pauses the MIDlet, play stops; on resume the main menu shows. */
    @Test
    public void g_hostPauseAndResume() throws Exception {
        // From the end of the game, FIRE leads to the scores (state 13), FIRE again to the
        // credits, and Back to the main menu, as PlayTest and e_about show.
        Harness.action(Canvas.FIRE);
        Harness.action(Canvas.FIRE);
        Harness.command("Back");
        Harness.menu(-1);
        type("*3*");
        Harness.waitForLevel(3);
        // Play is unpaused, so frameStartMillis works as a marker of the game loop; if it stays
        // unchanged for 300 ms after pauseApp, play has stopped.
        Harness.action(Canvas.FIRE);
        Harness.sleep(200);
        MIDletBridge.getMIDletAccess().pauseApp();
        Harness.sleep(200);
        int frame = GameScreen.frameStartMillis;
        Harness.sleep(300);
        assertEquals("play stopped", frame, GameScreen.frameStartMillis);
        // On resume the main menu shows instead of play, and the marker still has not moved.
        MIDletBridge.getMIDletAccess().startApp();
        Harness.waitForScreen("the main menu", 1, 3000);
        assertEquals(frame, GameScreen.frameStartMillis);
    }

    /** Job 20: a level that cannot be loaded on retry shows the ERROR box. */
    @Test
    public void h_loadError() {
        Harness.menu(1);
        Harness.waitForPlay("play", 3000);
        // Level 12 can't be loaded, so this retry ends in the ERROR text box with play stopped.
        Game.level = 12;
        Game.retryLevel();
        Harness.waitFor("the ERROR box", new Harness.Condition() {
            public boolean holds() {
                return Harness.current() instanceof TextBox;
            }
        }, 3000);
        assertEquals("ERROR", ((TextBox) Harness.current()).getTitle());
        assertFalse(Game.playing);
    }

    /** Job 17: Exit destroys the MIDlet and tells the host. */
    @Test
    public void i_exit() throws Exception {
        // h_loadError left the ERROR box showing; starting the app again brings back the main
        // menu, which the loader needs.
        MIDletBridge.getMIDletAccess().startApp();
        Harness.menu(-1);
        type("*3*");
        Harness.waitForLevel(3);
        assertNotNull(MIDletBridge.getMIDletContext(game));
        Harness.command("Menu");
        // Row 6, the last main-menu row, is Exit; afterward the host holds no context for the
        // MIDlet and Game.display is cleared.
        Harness.menu(6);
        assertNull("the host was told", MIDletBridge.getMIDletContext(game));
        assertNull(Game.display);
    }

    /** Job 16: score, level and keys saved in TDMEDEMO come back when the MIDlet starts again. */
    @Test
    public void j_progressKept() {
        // These values differ from the ones saved earlier, so seeing the saved values after the
        // restart proves they came from the stored record.
        GameScreen.pauseKey = '0';
        GameScreen.setBombKey = '3';
        GameScreen.dropBombKey = '1';
        Game.level = 1;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Harness.waitForScreen("the main menu", 1, 15000);
        assertEquals(3, Game.level);
        assertEquals('5', GameScreen.pauseKey);
        assertEquals('1', GameScreen.setBombKey);
        assertEquals('3', GameScreen.dropBombKey);
        Harness.menu(1);
        Harness.waitForLevel(3);
        // The level loads paused, and pressing the saved Pause key '5' resumes play.
        Harness.key('5');
        assertFalse("the saved Pause key", GameScreen.paused);
    }

    /**
     * The nine option fields in row order 0 to 8, read fresh on each call so that a test sees them
     * as they stand after a key press.
     */
    static int[] rows() {
        return new int[] {MainCanvas.keyBombDrop, MainCanvas.keyBombPause, MainCanvas.keyBombFire,
                MainCanvas.keyPickup, MainCanvas.keyClimb, MainCanvas.keyClimbUp, MainCanvas.keyMoveDown,
                MainCanvas.keyMoveLeft, MainCanvas.keyMoveRight};
    }

    /** Every options row takes its new key from whichever other row held it. */
    @Test
    public void k_keyTakenFromTheRowThatHeldIt() {
        Harness.command("Menu");
        // Each of the 72 ordered pairs of distinct rows gets its own pass, with options reopened
        // each time; Back at the end discards the change, so every pair starts from the saved
        // bindings.
        for (int row = 0; row < 9; row++) {
            for (int other = 0; other < 9; other++) {
                if (other == row) {
                    continue;
                }
                Harness.menu(3);
                MainCanvas options = menu();
                int taken = rows()[other];
                while (options.menuCursor != row) {
                    Harness.action(Canvas.DOWN);
                }
                Harness.action(Canvas.FIRE);
                // taken is the key that the other row holds right now, so pressing it must move
                // the key to the current row and leave the other row at 0.
                Harness.key(taken);
                int[] now = rows();
                assertEquals("row " + row, taken, now[row]);
                assertEquals("row " + other + " gave its key to row " + row, 0, now[other]);
                Harness.command("Back");
            }
        }
    }

    /** The menus' cursors wrap: main menu 0..6, options 0..8, the confirm box Yes/No. */
    @Test
    public void l_menuCursorWrap() {
        Harness.menu(-1);
        MainCanvas main = menu();
        Harness.action(Canvas.UP);
        // UP and then DOWN must land on the menu's two ends, 6 and 0.
        assertEquals(6, main.menuCursor);
        Harness.action(Canvas.DOWN);
        assertEquals(0, main.menuCursor);
        Harness.menu(0);
        // New Game while a level is in progress opens the confirm box, whose cursor starts on No
        // (1); DOWN wraps from 1 to 0 and then back to 1, and FIRE on No returns to the main menu.
        assertEquals("a game is in progress", 4, MainCanvas.screenState);
        Harness.action(Canvas.DOWN);
        assertEquals(0, main.menuCursor);
        Harness.action(Canvas.DOWN);
        assertEquals(1, main.menuCursor);
        Harness.action(Canvas.FIRE);
        assertEquals("No goes back", 1, MainCanvas.screenState);
        Harness.menu(3);
        for (int i = 0; i < 8; i++) {
            Harness.action(Canvas.DOWN);
        }
        // The options cursor starts on row 0, so eight DOWN presses reach row 8 and one more wraps
        // to 0.
        assertEquals(8, main.menuCursor);
        Harness.action(Canvas.DOWN);
        assertEquals(0, main.menuCursor);
        Harness.command("Back");
    }

    /**
     * The TDMEDEMO record: score 0-3 and level 4-5 big-endian, nine key codes 6-14 as bytes, the
     * error flag 15 and the best score 16-19; what writeSaveData writes, loadSaveData reads.
     */
    @Test
    public void m_saveRecordLayout() throws Exception {
        // Distinct bytes in each field make the order visible: the score 0x01020304 must come out
        // as 1, 2, 3, 4, and the level 0x0105 as 1, 5.
        Game.score = 0x01020304;
        Game.level = 0x0105;
        Game.bestScore = 0x7f000001;
        Game.hadError = true;
        // Each key code is stored in a single signed byte, so negative codes such as -5 survive
        // the round trip.
        GameScreen.dropBombKey = -5;
        GameScreen.setBombKey = '2';
        GameScreen.pauseKey = '#';
        GameScreen.pickupBombKey = '4';
        GameScreen.fireKey = -6;
        GameScreen.upKey = -1;
        GameScreen.downKey = -2;
        GameScreen.leftKey = -3;
        GameScreen.rightKey = -4;
        Game.writeSaveData();
        RecordStore store = RecordStore.openRecordStore("TDMEDEMO", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Byte 15 is 1 because hadError is true, and the best score 0x7f000001 ends the record as
        // 0x7f, 0, 0, 1.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 5, -5, '2', '#', '4', -6, -1, -2, -3, -4, 1, 0x7f, 0, 0, 1},
                record);

        // Clearing fields first proves that the values asserted next were set by loadSaveData.
        Game.score = 0;
        Game.level = 0;
        Game.bestScore = 0;
        Game.hadError = false;
        GameScreen.dropBombKey = 0;
        GameScreen.pauseKey = 0;
        GameScreen.rightKey = 0;
        assertTrue(((Game) MIDletBridge.getCurrentMIDlet()).loadSaveData());
        assertEquals(0x01020304, Game.score);
        assertEquals(0x0105, Game.level);
        assertEquals(0x7f000001, Game.bestScore);
        assertTrue(Game.hadError);
        assertEquals(-5, GameScreen.dropBombKey);
        assertEquals('#', GameScreen.pauseKey);
        assertEquals(-4, GameScreen.rightKey);

        // Zeroing the two level bytes in the stored record checks that a stored level of 0 is read
        // back as 1.
        record[4] = 0;
        record[5] = 0;
        store = RecordStore.openRecordStore("TDMEDEMO", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        ((Game) MIDletBridge.getCurrentMIDlet()).loadSaveData();
        assertEquals("a stored level 0 is read as 1", 1, Game.level);
    }
}
