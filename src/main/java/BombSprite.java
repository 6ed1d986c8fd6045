/*
 * Places, animates and detonates bombs on a 16×16 tile grid. decode sets a bomb's cell, type, fuse
 * and blast reach from two level-data bytes. Each frame, update makes an unsupported bomb fall in
 * fixed-point steps, counts the fuse down once armed, and at zero spawns Explosion animations and
 * applies the blast to tiles, enemies, enemy bases, the hero, the power cell and blocks. draw
 * renders the bomb at its own position or beside the hero while flying. The static images,
 * spriteSize and blink state are shared by every bomb, so spriteSize must be set and loadImages
 * called before any draw.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BombSprite {

    /**
     * Whole-pixel position (x and y shifted right by 10), recomputed in draw and update before
     * use.
     */
    public int screenX;
    public int screenY;
    /**
     * Grid cell under the bomb's horizontal centre; row is the cell holding its bottom edge, which
     * for a resting bomb is the floor cell beneath it.
     */
    public int column;
    /**
     * Countdown steps; once armed, one step is removed per 75 units of GameScreen.frameDelta, and
     * reaching 0 triggers the blast.
     */
    public int fuse;
    public int row;
    /**
     * Leftover frameDelta units not yet spent on a fuse step.
     */
    public int fuseTicks;
    /**
     * Blast reach multiplier set per type in decode; it scales every hit distance in update and
     * bounds the tile-breaking loop.
     */
    private int stage;
    /**
     * -1 marks a spent bomb that draw and update skip.
     */
    public int state;
    public int type;
    /**
     * Fixed-point fall distance added per frameDelta unit.
     */
    public static int speed;
    public static Image sparksImage;
    /**
     * Shared by all bombs, so every armed bomb's sparks blink in phase.
     */
    public static boolean blinkOn;
    public static int blinkTimer;
    /**
     * Indexed by type; index 2 is loaded at twice spriteSize.
     */
    public static Image[] bombImages;
    public boolean armed;
    /**
     * While set, update does nothing and the bomb is drawn beside the hero instead of at x, y.
     */
    public boolean flying;
    /**
     * Position in fixed point with 10 fractional bits, so 1 pixel is 1024 units.
     */
    public int x;
    public int y;
    /**
     * Pixel size of a bomb; part of the image file names and of every offset and hit distance.
     */
    public static int spriteSize;

    public BombSprite() {
        this.stage = 0;
        this.state = 0;
        this.x = 0;
        this.y = 0;
        // Placeholder fuse until decode assigns one per type.
        this.fuse = 5;
        this.type = 0;
        this.armed = false;
        this.flying = false;
    }

    public static boolean loadImages() {
        try {
            // Entries already loaded are kept, so a repeat call only fills gaps; the sparks image
            // is reloaded every time.
            if (BombSprite.bombImages == null) {
                BombSprite.bombImages = new Image[3];
            }
            for (byte bombIndex = 0; bombIndex < 3; ++bombIndex) {
                if (BombSprite.bombImages[bombIndex] == null) {
                    if (bombIndex < 2) {
                        BombSprite.bombImages[bombIndex] = Image.createImage("/Bombs/bomb" + bombIndex + "_" + BombSprite.spriteSize + ".png");
                    } else {
                        // The type 2 image is double size, matching its centred draw offset.
                        BombSprite.bombImages[bombIndex] = Image.createImage("/Bombs/bomb" + bombIndex + "_" + (BombSprite.spriteSize << 1) + ".png");
                    }
                }
            }
            BombSprite.sparksImage = Image.createImage("/Bombs/sparks_" + BombSprite.spriteSize + ".png");
            return true;
        } catch (IOException ex) {
            // Images loaded before the failure stay in the array; the caller gets false.
            Game.showError("Could not load bombImages");
            return false;
        }
    }

    /**
     * Reads one 2-byte record (cell id, type) at startPos and returns the offset of the next
     * record.
     */
    public final int decode(final byte[] rawData, final int startPos) {
        // The unsigned cell id packs the row as cellId / 16 and the column as cellId % 16; for
        // example 35 gives row 2, column 3.
        final int cellId = rawData[startPos] & 0xFF;
        this.type = rawData[startPos + 1];
        // Bottom-aligns the bomb in its cell; with tileSize and spriteSize both 16, row 2 gives y
        // = 32 + 16 - 16 = 32.
        this.y = cellId / 16 * Tile.tileSize + Tile.tileSize - BombSprite.spriteSize;
        this.screenY = this.y;
        this.x = cellId % 16 * Tile.tileSize;
        this.screenX = this.x;
        // positions are kept in fixed point with 10 fractional bits
        this.x <<= 10;
        this.y <<= 10;
        // Continuing that example, column = (48 + 8) / 16 = 3 and row = (32 + 16) / 16 = 3, the
        // cell below the bomb.
        this.column = (this.screenX + (BombSprite.spriteSize >> 1)) / Tile.tileSize & 0xFF;
        this.row = (this.screenY + BombSprite.spriteSize) / Tile.tileSize & 0xFF;
        // A type other than 0, 1 or 2 keeps the fuse and stage it had before.
        switch (this.type) {
            case 0: {
                this.fuse = 30;
                this.stage = 1;
                break;
            }
            case 1: {
                this.fuse = 50;
                this.stage = 2;
                break;
            }
            case 2: {
                this.fuse = 50;
                this.stage = 5;
                break;
            }
        }
        // Resets flags so a reused instance starts unarmed, on the ground and live.
        this.armed = false;
        this.flying = false;
        this.state = 0;
        return startPos + 2;
    }

    public final void draw(final Graphics g) {
        if (this.state == -1) {
            return;
        }
        // A flying type 0 bomb is not drawn at all.
        if (this.flying && this.type < 1) {
            return;
        }
        this.screenX = this.x >> 10;
        this.screenY = this.y >> 10;
        // Once the fuse reaches 0, the bomb is no longer drawn.
        if (this.fuse > 0) {
            if (this.armed) {
                // Every armed bomb drawn adds the frame delta to the shared timer, and the sparks
                // toggle once it passes 200.
                BombSprite.blinkTimer += GameScreen.frameDelta;
                if (BombSprite.blinkTimer > 200) {
                    BombSprite.blinkOn = !BombSprite.blinkOn;
                    BombSprite.blinkTimer = 0;
                }
            }
            switch (this.type) {
                case 0: {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT; TileMap.viewX/viewY convert map
                    // pixels to screen pixels.
                    g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + this.screenX, TileMap.viewY + this.screenY, 20);
                    if (this.armed && BombSprite.blinkOn) {
                        g.drawImage(BombSprite.sparksImage, TileMap.viewX + this.screenX, TileMap.viewY + this.screenY, 20);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.flying) {
                        // While running, Hero.drawX/drawY are used as given; when paused, Hero.x/y
                        // plus the view offset are used instead.
                        if (!GameScreen.paused) {
                            // Hero.state up to 2 puts the bomb one sprite width right of the hero;
                            // higher states put it just left.
                            if (Hero.state <= 2) {
                                g.drawImage(BombSprite.bombImages[this.type], Hero.drawX + BombSprite.spriteSize, Hero.drawY + (BombSprite.spriteSize >> 3), 20);
                            } else {
                                g.drawImage(BombSprite.bombImages[this.type], Hero.drawX - (BombSprite.spriteSize >> 4), Hero.drawY + (BombSprite.spriteSize >> 3), 20);
                            }
                        } else if (Hero.state <= 2) {
                            g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + Hero.x + BombSprite.spriteSize, TileMap.viewY + Hero.y + (BombSprite.spriteSize >> 3), 20);
                        } else {
                            g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + Hero.x - (BombSprite.spriteSize >> 4), TileMap.viewY + Hero.y + (BombSprite.spriteSize >> 3), 20);
                        }
                    } else {
                        g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + this.screenX, TileMap.viewY + this.screenY, 20);
                    }
                    if (this.armed && BombSprite.blinkOn) {
                        // Sparks use the bomb's own x, y even while it is carried, raised by a
                        // quarter sprite.
                        g.drawImage(BombSprite.sparksImage, TileMap.viewX + this.screenX, TileMap.viewY + this.screenY - (BombSprite.spriteSize >> 2), 20);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.flying) {
                        if (!GameScreen.paused) {
                            if (Hero.state <= 2) {
                                g.drawImage(BombSprite.bombImages[this.type], Hero.drawX + (BombSprite.spriteSize >> 1), Hero.drawY - BombSprite.spriteSize + (BombSprite.spriteSize >> 3), 20);
                            } else {
                                g.drawImage(BombSprite.bombImages[this.type], Hero.drawX - (BombSprite.spriteSize >> 1), Hero.drawY - BombSprite.spriteSize + (BombSprite.spriteSize >> 3), 20);
                            }
                        } else if (Hero.state <= 2) {
                            g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + Hero.x + (BombSprite.spriteSize >> 1), TileMap.viewY + Hero.y - BombSprite.spriteSize + (BombSprite.spriteSize >> 3), 20);
                        } else {
                            g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + Hero.x - (BombSprite.spriteSize >> 1), TileMap.viewY + Hero.y - BombSprite.spriteSize + (BombSprite.spriteSize >> 3), 20);
                        }
                    } else {
                        // Shifting the double-size image left by half a sprite and up by a full
                        // sprite centres it over the bomb and keeps its bottom edge level.
                        g.drawImage(BombSprite.bombImages[this.type], TileMap.viewX + this.screenX - (BombSprite.spriteSize >> 1), TileMap.viewY + this.screenY - BombSprite.spriteSize, 20);
                    }
                    if (this.armed && BombSprite.blinkOn) {
                        g.drawImage(BombSprite.sparksImage, TileMap.viewX + this.screenX, TileMap.viewY + this.screenY - BombSprite.spriteSize, 20);
                        break;
                    }
                    break;
                }
            }
        }
    }

    public final void update() {
        // A carried bomb neither ticks nor falls.
        if (this.flying) {
            return;
        }
        if (this.armed && this.fuse != 0) {
            this.fuseTicks += GameScreen.frameDelta;
            // The loop catches up after a long frame; fuseTicks 70 plus delta 160 gives 230, which
            // removes three steps and leaves 5. Exactly 75 waits for the next frame.
            while (this.fuseTicks > 75 && this.fuse != 0) {
                --this.fuse;
                this.fuseTicks -= 75;
            }
        } else if (this.fuse == 0 && this.state != -1) {
            this.state = -1;
        } else if (this.state == -1) {
            return;
        }
        this.screenX = this.x >> 10;
        this.screenY = this.y >> 10;
        this.column = (this.screenX + (BombSprite.spriteSize >> 1)) / Tile.tileSize & 0xFF;
        this.row = (this.screenY + BombSprite.spriteSize) / Tile.tileSize & 0xFF;
        if (this.column > 15) {
            this.column = 15;
        } else if (this.column < 0) {
            this.column = 0;
        }
        if (this.row > 15) {
            // Row 16 is clamped to the last row; anything deeper means the bomb fell off the map
            // and is spent without a blast.
            if (this.row > 16) {
                this.fuse = 0;
                this.state = -1;
                return;
            }
            this.row = 15;
        } else if (this.row < 0) {
            this.row = 0;
        }
        // Index into Game.blocks for the floor cell; -1 means no block.
        final byte blockIdx = Game.levelGrid[this.row][this.column];
        // keep falling while nothing solid is beneath the bomb
        if (this.fuse != 0 && TileMap.tiles[this.row][this.column].frameIndex != 64 && TileMap.tiles[this.row][this.column].frameIndex != 63 && TileMap.tiles[this.row][this.column].frameIndex != 68 && TileMap.tiles[this.row][this.column].frameIndex != 69 && (blockIdx == -1 || Game.blocks[blockIdx].moving)) {
            this.y += BombSprite.speed * GameScreen.frameDelta;
            this.screenY = this.y >> 10;
            final int landingRow;
            // Row bookkeeping changes only when the bottom edge crosses into a new row within the
            // grid.
            if ((landingRow = ((this.screenY + BombSprite.spriteSize) / Tile.tileSize & 0xFF)) <= 15 && landingRow != this.row) {
                this.row = landingRow;
                final byte floorBlock;
                // If the block's top is less than a sprite below the bomb's top, the bomb is
                // snapped to rest on the block.
                if ((floorBlock = Game.levelGrid[this.row][this.column]) != -1 && Game.blocks[floorBlock].posY - this.screenY < BombSprite.spriteSize) {
                    this.screenY = Game.blocks[floorBlock].posY - BombSprite.spriteSize;
                    this.y = this.screenY << 10;
                }
                if (TileMap.tiles[this.row][this.column].frameIndex == 64 || TileMap.tiles[this.row][this.column].frameIndex == 63 || TileMap.tiles[this.row][this.column].frameIndex == 68 || TileMap.tiles[this.row][this.column].frameIndex == 69) {
                    // Shift binds looser than minus, so this is (row * tileSize - spriteSize) <<
                    // 10, the bomb sitting on top of that row.
                    this.y = this.row * Tile.tileSize - BombSprite.spriteSize << 10;
                    this.screenY = this.y >> 10;
                }
            }
            // A falling bomb never detonates in the same update.
            return;
        }
        // Reached in the same update in which the fuse hits 0, while state is still not -1.
        if (this.fuse == 0 && this.state != -1) {
            switch (this.type) {
                case 0: {
                    // Explosions start half a sprite left of the bomb; the first argument selects
                    // the sheet row, and dx/dy are pixels moved per animation step. Type 0 sends
                    // two flames sideways at 2 and keeps one in place.
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 2, 0);
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, -2, 0);
                    Explosion.spawn((byte) 1, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 0, 0);
                    break;
                }
                case 1: {
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 3, 0);
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, -3, 0);
                    Explosion.spawn((byte) 0, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 0, 0);
                    break;
                }
                case 2: {
                    // Type 2 sends four flames sideways at 3 and 6 each way and three direction-0
                    // flames upward.
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 6, 0);
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 3, 0);
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, -6, 0);
                    Explosion.spawn((byte) 2, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, -3, 0);
                    Explosion.spawn((byte) 0, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 0, -2);
                    Explosion.spawn((byte) 0, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, -2, -3);
                    Explosion.spawn((byte) 0, this.screenX - (BombSprite.spriteSize >> 1), this.screenY, 2, -3);
                    break;
                }
            }
            // The hit test compares the distance from the cell centre to the bomb centre with
            // (tileSize >> 4) * type + (spriteSize >> 1) * stage. With tileSize and spriteSize
            // both 16, type 2 reaches 2 + 40 = 42 pixels, so k up to 2 hits (32 px) and k = 3 does
            // not (48 px).
            for (byte k = 0; k <= this.stage; ++k) {
                if (this.column + k <= 15 && (this.column + k) * Tile.tileSize + (Tile.tileSize >> 1) - (this.screenX + (BombSprite.spriteSize >> 1)) <= (Tile.tileSize >> 4) * this.type + (BombSprite.spriteSize >> 1) * this.stage) {
                    // For a 68 tile, the chain toward higher columns is tried first; the lower
                    // side is tried only if that chain broke nothing.
                    if (TileMap.tiles[this.row][this.column + k].frameIndex == 68) {
                        TileMap.breakTile(this.row, this.column + k);
                        boolean rightChainBlast = false;
                        // chainBlast offsets count from the bomb's column, not from the tile just
                        // broken.
                        if (this.column + k < 15) {
                            rightChainBlast = this.chainBlast(k + 1, this.row);
                        }
                        if (!rightChainBlast && this.column + k > 0) {
                            this.chainBlast(-k - 1, this.row);
                        }
                    } else if (TileMap.tiles[this.row][this.column + k].frameIndex == 69) {
                        TileMap.breakTile(this.row, this.column + k);
                        if (this.column + k < 15) {
                            this.chainBlast(k + 1, this.row);
                        }
                        if (this.column + k > 0) {
                            this.chainBlast(-k - 1, this.row);
                        }
                    }
                    // row - 1 is the row the bomb itself occupies.
                    if (this.row > 0 && TileMap.tiles[this.row - 1][this.column + k].frameIndex == 69) {
                        TileMap.breakTile(this.row - 1, this.column + k);
                        if (this.column + k < 15) {
                            this.chainBlast(k + 1, this.row - 1);
                        }
                        if (this.column + k > 0) {
                            this.chainBlast(-k - 1, this.row - 1);
                        }
                    }
                }
                // Mirror of the pass above, toward lower columns.
                if (this.column - k >= 0 && this.screenX + (BombSprite.spriteSize >> 1) - ((this.column - k) * Tile.tileSize + (Tile.tileSize >> 1)) <= (Tile.tileSize >> 4) * this.type + (BombSprite.spriteSize >> 1) * this.stage) {
                    if (TileMap.tiles[this.row][this.column - k].frameIndex == 68) {
                        TileMap.breakTile(this.row, this.column - k);
                        boolean leftChainBlast = false;
                        if (this.column - k < 15) {
                            leftChainBlast = this.chainBlast(k + 1, this.row);
                        }
                        if (!leftChainBlast && this.column - k > 0) {
                            this.chainBlast(-k - 1, this.row);
                        }
                    } else if (TileMap.tiles[this.row][this.column - k].frameIndex == 69) {
                        TileMap.breakTile(this.row, this.column - k);
                        if (this.column - k < 15) {
                            this.chainBlast(k + 1, this.row);
                        }
                        if (this.column - k > 0) {
                            this.chainBlast(-k - 1, this.row);
                        }
                    }
                    if (this.row > 0 && TileMap.tiles[this.row - 1][this.column - k].frameIndex == 69) {
                        TileMap.breakTile(this.row - 1, this.column - k);
                        if (this.column - k < 15) {
                            this.chainBlast(k + 1, this.row - 1);
                        }
                        if (this.column - k > 0) {
                            this.chainBlast(-k - 1, this.row - 1);
                        }
                    }
                }
            }
            // The scan stops at the first null, so live enemies must be packed at the front of the
            // array.
            for (int aliveIdx = 0; aliveIdx < Game.enemies.length && Game.enemies[aliveIdx] != null; ++aliveIdx) {
                // Enemies in the floor row or one below are hit when their horizontal centres lie
                // within half an enemy plus half a sprite per stage.
                if (Game.enemies[aliveIdx].active && !Game.enemies[aliveIdx].dying && (Game.enemies[aliveIdx].row == this.row || Game.enemies[aliveIdx].row == this.row + 1) && Math.abs(Game.enemies[aliveIdx].pixelX + (Enemy.size >> 1) - (this.screenX + (BombSprite.spriteSize >> 1))) <= (Enemy.size >> 1) + (BombSprite.spriteSize >> 1) * this.stage) {
                    // Each enemy caught adds 150 to both score and botBonus.
                    Game.score += 150;
                    Game.botBonus += 150;
                    Game.enemies[aliveIdx].die();
                }
            }
            for (int baseIdx = 0; baseIdx < Game.bases.length; ++baseIdx) {
                // Bases within one row are hit; their half of the reach is only a quarter of their
                // size.
                if (Math.abs(Game.bases[baseIdx].row - this.row) <= 1 && Math.abs(Game.bases[baseIdx].posX + (EnemyBase.size >> 1) - (this.screenX + (BombSprite.spriteSize >> 1))) <= (EnemyBase.size >> 2) + (BombSprite.spriteSize >> 1) * this.stage) {
                    Game.bases[baseIdx].explode();
                    Game.bases[baseIdx].deactivate();
                }
            }
            // The hero is tested on both axes, and the vertical reach grows by only a quarter
            // sprite per stage.
            if (Hero.state <= 8 && Math.abs(Hero.y + (Hero.frameSize >> 1) - (this.screenY + (BombSprite.spriteSize >> 1))) <= (Hero.frameSize >> 1) + (BombSprite.spriteSize >> 2) * this.stage && Math.abs(Hero.x + (Hero.frameSize >> 1) - (this.screenX + (BombSprite.spriteSize >> 1))) <= (Hero.frameSize >> 1) + (BombSprite.spriteSize >> 1) * this.stage) {
                Game.hero.die();
            }
            // EnemyBase.offsetX is used both as the power cell's centre offset and as its
            // half-width.
            if (Math.abs(Game.powerCell.row - this.row) <= 1 && Math.abs(Game.powerCell.posX + EnemyBase.offsetX - (this.screenX + (BombSprite.spriteSize >> 1))) <= EnemyBase.offsetX + (BombSprite.spriteSize >> 1) * this.stage) {
                Game.powerCell.explode();
                Game.powerCell.deactivate();
            }
            if (Game.blocks != null) {
                for (byte b = 0; b < Game.blocks.length; ++b) {
                    // A box test on both axes; damage is type + 1, so from 1 to 3.
                    if (Math.abs(Game.blocks[b].posX + (Barricade.blockSize >> 1) - (this.screenX + (BombSprite.spriteSize >> 1))) <= (Barricade.blockSize >> 1) + (BombSprite.spriteSize >> 1) * this.stage && Math.abs(Game.blocks[b].posY + (Barricade.blockSize >> 1) - (this.screenY + (BombSprite.spriteSize >> 1))) <= (Barricade.blockSize >> 1) + (BombSprite.spriteSize >> 1) * this.stage) {
                        Game.blocks[b].damage(this.type + 1);
                    }
                }
                return;
            }
            return;
        } else {
            // A resting, unexploded bomb is snapped to sit exactly on its floor row.
            this.y = this.row * Tile.tileSize - BombSprite.spriteSize << 10;
        }
    }

    // Follows a run of breakable tiles in one direction; breaks them only if the run ends at a blocking tile.
    private boolean chainBlast(final int dist, final int row) {
        // The sign of dist sets the direction, so each recursive step moves one cell farther out
        // on the same side.
        final int direction = (dist > 0) ? 1 : -1;
        boolean done = false;
        // A cell off the grid or not a 68 tile ends the run.
        if (this.column + dist < 0 || this.column + dist >= 16 || TileMap.tiles[row][this.column + dist].frameIndex != 68) {
            // The run counts as closed only if it ends at a 66, 70 or 0 tile, and that end cell is
            // not broken. Any other end, including the grid edge, returns false and breaks
            // nothing.
            if (this.column + dist >= 0 && this.column + dist < 16 && (TileMap.tiles[row][this.column + dist].frameIndex == 66 || TileMap.tiles[row][this.column + dist].frameIndex == 70 || TileMap.tiles[row][this.column + dist].frameIndex == 0)) {
                return true;
            }
        } else {
            // Recurse into the next cell out.
            done = this.chainBlast(dist + direction, row);
        }
        // Tiles break as the recursion unwinds. With 68, 68, 66 to the right, offset 3 returns
        // true, then offsets 2 and 1 break.
        if (done) {
            TileMap.breakTile(row, this.column + dist);
        }
        return done;
    }

}
