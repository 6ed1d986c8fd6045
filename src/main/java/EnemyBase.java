import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Manager for Enemy Bases and their inner cells.
    It loads and paints the enemy base images and
    manages the base and its containing cells.
*/
public final class EnemyBase
{
    /**
     * Index 0 holds the base sheet and index 1 the power-cell sheet. Every instance shares both.
     */
    public static Image [] enemyImages;
    public static int           cellWidth,
                                offsetX,
                                animTick = 1;
    
    public boolean  visible,
                    hidden,
                    isBase;
    public int      posX,
                    posY,
                    column,
                    row;
    
    public static int size, 
                        baseOffsetX;
    
    /** loads the base images only if they don't exist. */
    public static boolean loadImages()
    {
        // Images load only once, so the size in the paths is the size at the first load. Later
        // levels reuse these images until the array is set back to null.
        if (enemyImages == null)
        {
            /// create the new image array...
            enemyImages = new Image[2];
            
            /// ... and intialize the image objects.
            try
            {
                enemyImages[0] = Image.createImage("/Enemy/Base/ebase_" + size + ".png");
                enemyImages[1] = Image.createImage("/powerCell_" + size + ".png");
            }
            catch(IOException e)
            {
                /// Ouch! We ran into a problem we can't recover from!!
                Game.showError("Unable to load base images");
                return false;
            }
        }
        return true;
    }
    
    /** Reads the position of an enemy base or one of its cells from the level data. */
    final public int readCell(byte[] array, int arrayCursor, boolean isBase)
    {
        /// the byte packs the row (high nibble) and the column (low nibble)
        int i = array[arrayCursor & 0xff] & 0xff;
        // The byte gives row r and column c. A sprite size pixels tall sits on the bottom of tile
        // row r. With tileSize 16 and byte 0x23, r=2 and c=3, so posY = 48 - size and posX = 56
        // minus the offset.
        posY = Tile.tileSize * (i / 16) + Tile.tileSize - size;
        posX = Tile.tileSize * (i % 16) + (Tile.tileSize >> 1);
        posX -= isBase ? baseOffsetX : offsetX;
        column = i % 16;
        // row is one-based and column is zero-based.
        row = (i / 16) + 1;
        // Each base or cell takes exactly one byte of level data.
        arrayCursor++;
        
        visible = true;
        this.isBase = isBase;
        
        /// loads the enemy base images only if they don't exist.
        if (enemyImages == null)
        {
            /// create the new image array...
            enemyImages = new Image[2];
            
            /// ... and intialize the image objects.
            try
            {
                // A failed load still leaves the array allocated, so neither this method nor
                // loadImages tries again.
                enemyImages[0] = Image.createImage("/Enemy/Base/ebase_" + size + ".png");
                enemyImages[1] = Image.createImage("/powerCell_" + size + ".png");
            }
            catch(IOException e)
            {
                /// report the problem and carry on
                Game.showError(e.toString());
            }
        }
        return arrayCursor;
    }
    
    /** paints this base or base cells (if not destroyed) */
    final public void paint(Graphics g)
    {
        int i = 0;
        if (isBase)
        {
            /// handles the drawing of enemy bases...
            g.setClip(TileMap.viewX + posX, TileMap.viewY + posY, size, size);
            // The base sheet is a strip of frames size pixels wide. Frames 0-2 show while intact
            // and frames 3-4 once destroyed, each held for 16 ticks.
            if(!visible)
                i = (animTick >> 4) % 2 + 3;
            else
                i = (animTick >> 4) % 3;
            
            // Anchor 20 is TOP|LEFT. Shifting left by i*size moves frame i into the clip window.
            g.drawImage(enemyImages[0], TileMap.viewX + posX - (i * size), 
                                                        TileMap.viewY+posY, 20);
            return;
        }
        else if(hidden || !visible)
            return;/// cell is invisible

        // Cells cycle through four frames cellWidth pixels wide, 16 ticks each.
        i = (animTick >> 4) % 4;
        g.setClip(TileMap.viewX+posX, TileMap.viewY+posY, cellWidth, size);
        g.drawImage(enemyImages[1], TileMap.viewX+posX - (i*cellWidth),
                                                TileMap.viewY+posY, 20);
    }
    
    /** spawns explosions: one for the base, three for a cell */
    final void explode()
    {
        if (!visible)
            return;

        /// The base booms! One explosion is spawned at its centre
        if (isBase)
            Explosion.spawn((byte)1, posX + baseOffsetX - (Explosion.size >> 1),
                                    posY + baseOffsetX - (Explosion.size >> 1), 0, 0);
        
        /// The cells boom! Three explosions are spawned across the cell
        else
        {    
            Explosion.spawn((byte)1, posX - (Explosion.size >> 1),
                                    posY - (Explosion.size >> 1), 0, 0);
            Explosion.spawn((byte)0, posX + offsetX - (Explosion.size >> 1),
                                    posY, 0, 0);
            Explosion.spawn((byte)1, posX + cellWidth - (Explosion.size >> 1),
                                    posY - (Explosion.size >> 1), 0, 0);
        }
    }
    
    /** makes this base invisible; losing a cell sets the game over flag */
    final public void deactivate()
    {
        visible = false;
        // Only a cell ends the game. A destroyed base keeps painting its wrecked frames.
        if(!isBase)
            GameScreen.gameOver = true;
    }
}
