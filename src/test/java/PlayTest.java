import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3, 5, 6, 8, 9 and 18, played in one run of the MIDlet, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() {
        Harness.startToMenu();
    }

    /** Job 2: New Game loads level 1 with the loading bar, paused; in a game it asks first. */
    @Test
    public void a_newGame() {
        Harness.menu(0);
        Harness.waitForLevel(1);
        assertTrue("loading bar", GameScreen.bonusCounter > 0);
        assertEquals(0, Game.score);

        Harness.command("Menu");
        Harness.menu(0);
        assertEquals(4, MainCanvas.screenState);
        assertEquals("the cursor starts on No", 1, ((MainCanvas) Harness.current()).menuCursor);
        Harness.action(Canvas.UP);
        Harness.action(Canvas.FIRE);
        Harness.waitForLevel(1);
    }

    /** Jobs 3 and 5: collect a bomb, drop it armed at the base; WINNER, bonus, next level. */
    @Test
    public void b_playLevelOneAndWin() {
        int bombs = Game.bombs.length;
        Harness.bombTheFirstBase();
        assertTrue("the hero ran clear", Hero.state < 8);
        Harness.waitFor("WINNER", new Harness.Condition() {
            public boolean holds() {
                return GameScreen.bonusRound && !GameScreen.gameOver;
            }
        }, 2000);
        assertEquals("one unused bomb", 1, GameScreen.bonusCount);
        assertEquals(50, Game.score);
        assertEquals(2, bombs);
        Harness.waitFor("level 2", new Harness.Condition() {
            public boolean holds() {
                return Game.level == 2 && !GameScreen.loading;
            }
        }, 9000);
        assertEquals(1050, Game.score);
        assertTrue(GameScreen.paused);
    }

    /** Job 6: the hero caught in his own blast; GAMEOVER, then the level again at 1050 - 100. */
    @Test
    public void c_loseLevelTwo() {
        Harness.action(Canvas.FIRE);
        Harness.walkTo(48);
        assertEquals(1, Hero.pickups);
        Harness.action(Canvas.FIRE);
        Harness.waitForGameOver("GAMEOVER", 5000);
        assertTrue(Hero.state >= 8);
        Harness.waitFor("the level again", new Harness.Condition() {
            public boolean holds() {
                return !GameScreen.gameOver && !GameScreen.loading && Game.score == 950;
            }
        }, 9000);
        assertEquals(2, Game.level);
        assertEquals(0, Hero.pickups);
        assertTrue(GameScreen.paused);
    }

    /** Job 3: Pickup grabs a big bomb, Set puts it down, Drop drops it armed; a ladder climbs. */
    @Test
    public void d_bigBombAndLadder() {
        Harness.loadLevel(8);
        Harness.action(Canvas.FIRE);
        Harness.walkTo(54);
        BombSprite big = Game.bombs[Game.bombs.length - 1];
        assertEquals(1, big.type);
        Harness.key('7');
        assertTrue(Hero.grabbing);
        assertSame(big, Hero.grabbedEntity);
        Harness.key('3');
        assertFalse(Hero.grabbing);
        assertFalse(big.armed);
        Harness.sleep(500);
        Harness.key('7');
        assertTrue(Hero.grabbing);
        Harness.key('1');
        assertFalse(Hero.grabbing);
        assertTrue(big.armed);

        Harness.loadLevel(2);
        Harness.action(Canvas.FIRE);
        Harness.walkTo(102);
        Harness.hold(Harness.code(Canvas.UP), 5000);
        assertEquals("on the upper floor", 60, Hero.y);
        assertEquals(7, Hero.row);
    }

    /** Job 8: '0' pauses, panels slide in, directions scroll the view; '0' or FIRE resumes. */
    @Test
    public void e_pause() {
        Harness.key('0');
        assertTrue(GameScreen.paused);
        Harness.waitFor("the timer panel in", new Harness.Condition() {
            public boolean holds() {
                return GameScreen.timerOffsetX <= 0 && GameScreen.scoreOffsetY == 0;
            }
        }, 3000);
        int viewX = TileMap.viewX;
        int heroX = Hero.x;
        Harness.hold(Harness.code(Canvas.LEFT), 300);
        assertNotEquals(viewX, TileMap.viewX);
        assertEquals("the hero stays", heroX, Hero.x);
        Harness.key('0');
        assertFalse(GameScreen.paused);
        Harness.key('0');
        Harness.action(Canvas.FIRE);
        assertFalse(GameScreen.paused);
    }

    /** Job 9: while paused, '*', 3, 7, 7, '*' shows the frame-rate counter; again hides it. */
    @Test
    public void f_frameRateCode() {
        Harness.key('0');
        assertTrue(GameScreen.paused);
        int[] code = {'*', '3', '7', '7', '*'};
        for (int k : code) {
            Harness.key(k);
        }
        assertTrue(GameScreen.showFrameRate);
        for (int k : code) {
            Harness.key(k);
        }
        assertFalse(GameScreen.showFrameRate);
    }

    /** Job 18: after five minutes of play the demo notice shows for 5 s, then play resumes. */
    @Test
    public void g_demoNoticeInPlay() {
        Harness.key('0');
        assertFalse(GameScreen.paused);
        final int level = Game.level;
        final int heroX = Hero.x;
        GameScreen.timeoutMillis = 200;
        Harness.waitForScreen("the demo notice", 10, 3000);
        long shown = System.currentTimeMillis();
        Harness.waitForPlay("play again", 8000);
        long took = System.currentTimeMillis() - shown;
        assertTrue("shown for 5 s, took " + took, took >= 4800);
        assertEquals(level, Game.level);
        assertEquals(heroX, Hero.x);
        assertTrue(GameScreen.timeoutMillis > 290000);
    }

    /** Job 7: winning level 10 shows the victory text, then the scores, then the credits. */
    @Test
    public void h_finishTheGame() {
        Harness.loadLevel(10);
        Harness.bombTheFirstBase();
        Harness.waitForScreen("the victory text", 5, 12000);
        assertFalse(Game.playing);
        assertTrue(Game.score >= 1000);
        Harness.action(Canvas.FIRE);
        assertEquals(13, MainCanvas.screenState);
        assertTrue("a new high score", Game.newRecord);
        assertEquals(Game.score, Game.bestScore);
        Harness.action(Canvas.FIRE);
        assertEquals(2, MainCanvas.screenState);
    }
}
