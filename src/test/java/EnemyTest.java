/*
 * Checks enemy behaviour on levels 4, 5 and 6 by loading each level through the harness's level
 * loader, unpausing it with FIRE and then polling shared static game state until a condition holds
 * or a timeout fails the test. The tests run in name order inside one MIDlet that start launches
 * once, so each test begins on whatever screen the previous one left. Durations are checked only
 * as lower bounds, each measured from the moment a first condition holds.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: the enemies as the level data places them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    @BeforeClass
    public static void start() {
        Harness.startToMenu();
    }

    /**
     * Counts the slots that hold an enemy which is active and not dying, so empty slots and
     * enemies already caught don't count toward a spawner's output.
     */
    static int activeEnemies() {
        int n = 0;
        for (int i = 0; i < Game.enemies.length; i++) {
            if (Game.enemies[i] != null && Game.enemies[i].active && !Game.enemies[i].dying) {
                n++;
            }
        }
        return n;
    }

    /** Level 4: the walker turns at a wall and rebuilds the broken floor; the spawner releases. */
    @Test
    public void a_walkerAndSpawner() {
        Harness.loadLevel(4);
        final Enemy walker = Game.enemies[0];
        final Tile broken = TileMap.tiles[6][2];
        assertEquals(66, broken.frameIndex);
        assertEquals(2, walker.direction);
        // The level loads paused, so the frame and direction checked above are the level as
        // loaded; FIRE starts play.
        Harness.action(Canvas.FIRE);
        Harness.waitFor("the walker turned at the wall", new Harness.Condition() {
            public boolean holds() {
                return walker.direction == 0;
            }
        }, 5000);
        // Waiting just over two seconds after the turn lets the spawner release walkers, so the
        // first walker plus at least two released ones give the three asserted.
        Harness.sleep(2100);
        assertTrue("a walker each second", activeEnemies() >= 3);
        Harness.waitFor("the rebuild started", new Harness.Condition() {
            public boolean holds() {
                return broken.visible;
            }
        }, 8000);
        // Timing starts only once the rebuild shows, so took covers the rebuild alone; the 5500 ms
        // bound leaves slack under the expected 7 s.
        long started = System.currentTimeMillis();
        Harness.waitFor("the floor whole again", new Harness.Condition() {
            public boolean holds() {
                return broken.frameIndex == 68;
            }
        }, 9000);
        // Once the tile is back to frame 68, it must stop being visible again.
        assertFalse(broken.visible);
        long took = System.currentTimeMillis() - started;
        assertTrue("about 7 s, took " + took, took > 5500);
    }

    /** Level 5: the shooter fires; the missile breaks the barricades, the next one hits the hero. */
    @Test
    public void b_shooter() {
        Harness.loadLevel(5);
        assertEquals(1, Game.enemies[0].mode);
        Harness.action(Canvas.FIRE);
        // Walking right holds the direction key until the hero's x reaches 60, so the shooter's
        // missiles meet the barricades first and then the hero.
        Harness.walkTo(60);
        Harness.waitFor("the barricades broken", new Harness.Condition() {
            public boolean holds() {
                return Game.blocks[0].health == 0 && Game.blocks[1].health == 0;
            }
        }, 8000);
        Harness.waitForGameOver("the hero hit", 15000);
        // The other tests read a hero state of 8 or more as killed, which tells this game over
        // apart from a lost power cell.
        assertTrue(Hero.state >= 8);
    }

    /** Level 6: a walker reaches the power cell; it flashes for 5 s, then is lost. */
    @Test
    public void c_walkerTakesThePowerCell() {
        Harness.loadLevel(6);
        Harness.action(Canvas.FIRE);
        // The long timeout covers the walker's trip to the cell; hidden turning true marks the
        // start of the flashing.
        Harness.waitFor("the cell flashing", new Harness.Condition() {
            public boolean holds() {
                return Game.powerCell.hidden;
            }
        }, 20000);
        long started = System.currentTimeMillis();
        Harness.waitFor("the cell lost", new Harness.Condition() {
            public boolean holds() {
                return !Game.powerCell.visible;
            }
        }, 8000);
        long took = System.currentTimeMillis() - started;
        // Measured from the first flash to the cell vanishing, with slack under the 5 s the test
        // expects.
        assertTrue("about 5 s, took " + took, took > 3500);
        assertTrue(GameScreen.gameOver);
    }
}
