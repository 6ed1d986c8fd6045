import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that play rests on: map decoding, a blast's reach and chain, barricades, the retry
 * score. Levels come from the loader and stay paused while a rule is tried on them directly.
 */
public class RulesTest {

    @BeforeClass
    public static void start() {
        Harness.startToMenu();
    }

    /** Raw tile codes fall into their kinds, at every boundary; a retry's decode mends breaks. */
    @Test
    public void mapDecodingIntoTileKinds() {
        Harness.loadLevel(1);
        int[] codes = {0, 1, 63, 64, 127, 128, 159, 160, 191, 192, 218, 219, 223, 224, 250, 251, 255};
        int[] kinds = {0, 1, 1, 64, 64, 65, 65, 63, 63, 68, 68, 69, 69, 66, 66, 70, 70};
        byte[] map = new byte[257];
        for (int i = 0; i < codes.length; i++) {
            map[1 + i] = (byte) codes[i];
        }
        map[0] = (byte) 0xff;
        TileMap.loadMap(map, 0, 192);
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], kinds[i], TileMap.tiles[i / 16][i % 16].frameIndex);
        }
        assertEquals(0, TileMap.tiles[15][15].frameIndex);
        assertEquals("background RRGGGBBB", 0xfffcfc, TileMap.bgColor);

        TileMap.breakTile(0, 9);
        TileMap.breakTile(0, 11);
        assertEquals(66, TileMap.tiles[0][9].frameIndex);
        assertEquals(70, TileMap.tiles[0][11].frameIndex);
        TileMap.decodeTiles(map, 0);
        assertEquals(68, TileMap.tiles[0][9].frameIndex);
        assertEquals(69, TileMap.tiles[0][11].frameIndex);
        assertEquals(66, TileMap.tiles[0][13].frameIndex);
    }

    static BombSprite explode(int row, int column, int type) {
        BombSprite bomb = new BombSprite();
        bomb.decode(new byte[] {(byte) (row * 16 + column), (byte) type}, 0);
        bomb.armed = true;
        bomb.fuse = 1;
        bomb.fuseTicks = 1000;
        bomb.update();
        assertEquals(0, bomb.fuse);
        return bomb;
    }

    /**
     * Level 7, row 9: '...#====#==#....', walls at (8, 3) and (8, 11), a walker at (8, 5). A small
     * bomb reaches only its own tile; a run of breakable floor goes with it when the run ends open.
     */
    @Test
    public void blastReachAndChain() {
        Harness.loadLevel(7);
        TileMap.tiles[9][8].frameIndex = 0;
        int score = Game.score;
        explode(8, 5, 0);
        assertEquals(66, TileMap.tiles[9][5].frameIndex);
        assertEquals("chained to the open end", 66, TileMap.tiles[9][6].frameIndex);
        assertEquals(66, TileMap.tiles[9][7].frameIndex);
        assertEquals("out of reach", 68, TileMap.tiles[9][4].frameIndex);
        assertTrue("the walker caught", Game.enemies[0].dying);
        assertEquals(score + 150, Game.score);
        assertEquals(150, Game.botBonus);

        Harness.loadLevel(7);
        explode(8, 5, 0);
        assertEquals(66, TileMap.tiles[9][5].frameIndex);
        assertEquals("a run held by solid floor stays", 68, TileMap.tiles[9][6].frameIndex);
        assertEquals(68, TileMap.tiles[9][4].frameIndex);
        assertEquals(69, TileMap.tiles[8][3].frameIndex);

        Harness.loadLevel(7);
        explode(8, 5, 2);
        assertEquals("the large bomb reaches the wall", 70, TileMap.tiles[8][3].frameIndex);
        assertEquals(66, TileMap.tiles[9][4].frameIndex);
        assertEquals(66, TileMap.tiles[9][7].frameIndex);
        assertEquals(69, TileMap.tiles[8][11].frameIndex);
        assertEquals(64, TileMap.tiles[9][8].frameIndex);
    }

    /** Barricade health by type, and a destroyed barricade leaves its grid cell. */
    @Test
    public void barricadeDamage() {
        Harness.loadLevel(7);
        Barricade strong = Game.blocks[0];
        assertEquals(2, strong.type);
        strong.damage(3);
        assertEquals(124, strong.health);
        assertEquals(0, Game.levelGrid[12][11]);

        Harness.loadLevel(5);
        Barricade top = Game.blocks[0];
        Barricade bottom = Game.blocks[1];
        assertEquals(1, Game.levelGrid[12][11]);
        bottom.damage(1);
        assertEquals(0, bottom.health);
        assertEquals(-1, Game.levelGrid[12][11]);
        assertEquals(-255, bottom.posY);
        assertEquals(1, top.health);
    }

    /**
     * Level 3: barricades over gaps fall at once; one lands on a floor, the other drops to the
     * bottom floor and crushes the hero standing beneath it.
     */
    @Test
    public void barricadesFallAndCrush() {
        Harness.loadLevel(3);
        final Barricade onLedge = Game.blocks[0];
        final Barricade toBottom = Game.blocks[1];
        assertEquals(-1, Game.levelGrid[5][4]);
        Hero.fixedX = (8 * 12 - 6) << 10;
        Harness.action(Canvas.FIRE);
        Harness.waitForGameOver("the hero crushed", 8000);
        assertTrue(Hero.state >= 8);
        assertEquals(8, Hero.column);
        assertFalse(onLedge.moving);
        assertEquals("on the ledge floor", 60, onLedge.posY);
        assertEquals(0, Game.levelGrid[5][4]);
        assertEquals(8, toBottom.column);
    }

    /** A retry takes 100 off the score the level began with, and never goes below 0. */
    @Test
    public void retryScoreFloor() {
        Harness.loadLevel(1);
        Harness.action(Canvas.FIRE);
        Game.levelStartScore = 250;
        Game.hero.die();
        Harness.waitFor("the retry at 150", new Harness.Condition() {
            public boolean holds() {
                return !GameScreen.gameOver && !GameScreen.loading && Game.score == 150;
            }
        }, 9000);
        assertEquals(150, Game.levelStartScore);
        Harness.action(Canvas.FIRE);
        Game.levelStartScore = 80;
        Game.hero.die();
        Harness.waitFor("the retry at 0", new Harness.Condition() {
            public boolean holds() {
                return !GameScreen.gameOver && !GameScreen.loading && Game.score == 0 && GameScreen.paused;
            }
        }, 9000);
    }
}
