/*
 * Builds a 16 by 16 tile grid from level bytes and bakes the background colour and every tile into
 * one map image. A second image, the buffer, is the per-frame canvas that paint draws at the
 * scrolled view offset. loadMap must run first: it creates both images and the graphics handles
 * that decodeTiles, breakTile and restoreTile draw with, and it keeps intact and broken pictures
 * only on breakable tiles. Raw tile bytes are then folded into category codes, with 68 and 69
 * marking intact breakables and 66 and 70 their broken forms; breakTile and restoreTile swap
 * within these pairs. Each swap is painted into both images, so a later drawClipped copy from the
 * map image keeps it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the tile grid and the pre-rendered map images.
 */

public final class TileMap
{
    /**
     * Indexed [row][column] and filled by the constructor, so a TileMap must be built before
     * loadMap or decodeTiles run.
     */
    public static Tile[][] tiles;
    public static Image mapImage,
                            buffer;
    public static Graphics bufferGraphics,
                                mapGraphics;
    public static int mapSize,
                    viewX,
                    viewY;
    /**
     * paint sets this to true after computing the offsets and decodeTiles clears it, so while
     * paused the offsets are computed once and then frozen.
     */
    public static boolean dirty = false;/// are the view offsets up to date while paused
    public static int bgColor;
    
    public TileMap()
    {
        tiles = new Tile[16][16];
        for(byte i = 0; i < tiles.length; i++)
        {
            for(byte j = 0; j < tiles[i].length; j++)
            {
                tiles[i][j] = new Tile();
            }
        }
    }
    
    /** Resets the map state. */
    public static void reset()
    {
        // Only sizes, offsets and graphics handles are cleared; the images stay, and the draw
        // methods fetch a new graphics handle when they find null.
        mapSize = viewX = viewY = 0;
        dirty = false;
        bufferGraphics = mapGraphics = null;
    }
    
    /**
     * Re-reads the tile types and redraws the breakable tiles onto the map.
     */
    public static int decodeTiles(byte[] levelArray, int arrayCursor)
    {
        /// begin the encoding
        byte i = 0, j = 0;
        // Skips the background byte that loadMap reads at the same cursor.
        arrayCursor++;
        // Bytes fill the grid row by row, sixteen per row, so at most 256 may follow the
        // background byte.
        for(int k = arrayCursor; k < levelArray.length; k++)
        {
            /// there are 16 tiles in each row
            if(j > 15)
            {
                i++;
                j = 0;
            }
            tiles[i][j].frameIndex = levelArray[k] & 0xff;
            tiles[i][j].visible = false;
            // Folds the raw byte into a category: 0 stays 0, 1-63 becomes 1, 64-127 becomes 64,
            // 128-159 becomes 65, 160-191 becomes 63, 192-218 becomes 68, 219-223 becomes 69,
            // 224-250 becomes 66 and 251-255 becomes 70. For example byte 200 becomes 68 and its
            // intact picture is repainted.
            if(tiles[i][j].frameIndex == 0)
                tiles[i][j].frameIndex = 0;
            else if(tiles[i][j].frameIndex < 64)
                tiles[i][j].frameIndex = 1;
            else if((tiles[i][j].frameIndex & 0xff) < 128)
                tiles[i][j].frameIndex = 64;
            else if((tiles[i][j].frameIndex & 0xff) < 160)
                tiles[i][j].frameIndex = 65;
            else if((tiles[i][j].frameIndex & 0xff) < 192)
                tiles[i][j].frameIndex = 63;
            else if((tiles[i][j].frameIndex & 0xff) < 219)
            {
                tiles[i][j].frameIndex = 68;
                // The pictures come from loadMap, which keeps image and altImage only on tiles of
                // 192 and above, so only these four branches draw.
                mapGraphics.drawImage(tiles[i][j].image, Tile.tileSize*j, Tile.tileSize*i, 20);
            }
            else if((tiles[i][j].frameIndex & 0xff) < 224)
            {
                tiles[i][j].frameIndex = 69;
                mapGraphics.drawImage(tiles[i][j].image, Tile.tileSize*j, Tile.tileSize*i, 20);
            }
            else if((tiles[i][j].frameIndex & 0xff) < 251)
            {
                tiles[i][j].frameIndex = 66;
                mapGraphics.drawImage(tiles[i][j].altImage, Tile.tileSize*j, Tile.tileSize*i, 20);
            }
            else
            {
                tiles[i][j].frameIndex = 70;
                mapGraphics.drawImage(tiles[i][j].altImage, Tile.tileSize*j, Tile.tileSize*i, 20);
            }
            j++;
            arrayCursor++;
        }
        
        // The buffer is overwritten with the refreshed map image, wiping any sprites on it, and
        // clearing dirty makes the next paint recompute the view even while paused.
        dirty = false;
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.drawImage(mapImage, 0, 0, 20);
        
        // The cursor ends one past the background byte plus one per tile byte, which is the array
        // length.
        return arrayCursor;
    }
    
    /**
     * Loads the given map from it's encoded location.
     */
    public static int loadMap(byte[] levelArray, int arrayCursor, int size)
    {
        /// basic setting up of variables
        mapSize = size;
        byte i = 0;
        byte j = 0;
        /// tiles are reset
        for(int k = 0; k < tiles.length; k++)
        {
            for(int l = 0; l < tiles[k].length; l++)
            {
                tiles[k][l].frameIndex = 0;
                tiles[k][l].image = null;
                tiles[k][l].altImage = null;
                tiles[k][l].visible = false;
            }
        }
        // The map image is created only on the first call. Its size stays that of the first map
        // while mapSize follows the size passed in.
        if(mapImage == null)
            mapImage = Image.createImage(size, size);
        
        mapGraphics = mapImage.getGraphics();
        int tR, tG, tB, tBG;
        /// the first value given is always the background
        tBG = (levelArray[arrayCursor] & 0xff);
        // The background byte packs colour as 2 bits red, 3 green and 3 blue; red steps by 85 and
        // the others by 36. For 0xC0, red is 3*85=255 and green and blue are 0, giving 0xFF0000.
        tR = ((tBG & 0xc0) >> 6) * 85;
        tG = ((tBG & 0x38) >> 3) * 36;
        tB = (tBG & 7) * 36;
        // The bitwise complement of the background also sets the top eight bits.
        GameScreen.cheatColor = ~((tR << 16) | (tG << 8) | tB);
        bgColor = (tR << 16) | (tG << 8) | tB;
        mapGraphics.setColor(tR, tG, tB);
        mapGraphics.fillRect(0, 0, mapSize, mapSize);
        
        /// begin the encoding
        arrayCursor++;
        // Same row-by-row walk as decodeTiles, so at most 256 tile bytes may follow.
        for(int k = arrayCursor; k < levelArray.length; k++)
        {
            if(j > 15)
            {
                i++;
                j = 0;
            }
            if(tiles[i][j] == null)
                tiles[i][j] = new Tile();
            // A match means the sharing loop below already filled this cell with the same value,
            // so its pictures are reused rather than loaded again; a zero byte matches the reset
            // value and stays empty.
            if(tiles[i][j].frameIndex == (levelArray[k] & 0xff))
            {
                 j++;
            }
            else
            {
                tiles[i][j].frameIndex = levelArray[k] & 0xff;
                if(tiles[i][j].frameIndex > 0)
                {
                    if(tiles[i][j].frameIndex < 224)
                    {
                        try
                        {
                            // If the picture file is missing, the tile becomes a square of
                            // background colour.
                            tiles[i][j].image = Image.createImage("/tile" + (levelArray[k] & 0xff)+"_"+Tile.tileSize+".png");
                        }
                        catch(IOException e)
                        {
                            tiles[i][j].image = Image.createImage(Tile.tileSize, Tile.tileSize);
                            Graphics g = tiles[i][j].image.getGraphics();
                            g.setColor(tR, tG, tB);
                            g.fillRect(0, 0, Tile.tileSize, Tile.tileSize);
                        }
                    }
                    // For intact breakables, altImage is the tile's patch of the map image, which
                    // so far holds only this load's background fill, with the picture of byte plus
                    // 32 on top; if that file fails only the background remains. Byte 200 gets
                    // tile 232 as its broken look.
                    if(tiles[i][j].frameIndex >= 192 && tiles[i][j].frameIndex <= 223)
                    {
                        tiles[i][j].altImage = Image.createImage(Tile.tileSize, Tile.tileSize);
                        Graphics g = tiles[i][j].altImage.getGraphics();
                        g.drawImage(mapImage, -Tile.tileSize * j, -Tile.tileSize * i, 20);
                        try
                        {
                            g.drawImage(Image.createImage("/tile" + ((levelArray[k] & 0xff)+32)+"_"+Tile.tileSize+".png"), 0, 0, 20);
                        }
                        catch(Exception e){}
                    }
                    else if(tiles[i][j].frameIndex >= 224)
                    {
                        try
                        {
                            // Broken tiles of 224 and above take byte minus 32 as their intact
                            // image and their own picture over the background as altImage, so for
                            // every breakable tile image holds the intact look and altImage the
                            // broken one.
                            tiles[i][j].image = Image.createImage("/tile" + ((levelArray[k] & 0xff)-32)+"_"+Tile.tileSize+".png");
                        }
                        catch(IOException e)
                        {
                            tiles[i][j].image = Image.createImage(Tile.tileSize, Tile.tileSize);
                            Graphics g = tiles[i][j].image.getGraphics();
                            g.setColor(tR, tG, tB);
                            g.fillRect(0, 0, Tile.tileSize, Tile.tileSize);
                        }
                        
                        tiles[i][j].altImage = Image.createImage(Tile.tileSize, Tile.tileSize);
                        Graphics g = tiles[i][j].altImage.getGraphics();
                        g.drawImage(mapImage, -Tile.tileSize * j, -Tile.tileSize * i, 20);
                        try
                        {
                            g.drawImage(Image.createImage("/tile"+(((levelArray[k] & 0xff)))+"_"+Tile.tileSize+".png"), 0, 0, 20);
                        }
                        catch(IOException ioe){}
                    }
                    /// share the loaded images with every later tile of the same type
                    for(int t = k+1; t < levelArray.length; t++)
                    {
                        if(tiles[i][j].frameIndex == (levelArray[t] & 0xff))
                        {
                            // Row and column come from the offset after the background byte,
                            // matching the walk of the outer loop.
                            int _i = (t - arrayCursor) / 16;
                            int _j = (t - arrayCursor) % 16;
                            if(tiles[_i][_j] == null)
                                tiles[_i][_j] = new Tile();
                            tiles[_i][_j].frameIndex = tiles[i][j].frameIndex;
                            tiles[_i][_j].image = tiles[i][j].image;
                            tiles[_i][_j].altImage = tiles[i][j].altImage;
                        }
                    }
                }
                else
                {
                    tiles[i][j].image = null;
                    tiles[i][j].altImage = null;
                }
                j++;
            }
        }
        arrayCursor += i * j;
        // Second pass: paints each tile onto the map image in its current look, then drops the
        // picture of non-breakable tiles now baked in, and folds the bytes into categories as
        // decodeTiles does.
        for(int k = 0; k < tiles.length; k++)
        {
            for(int l = 0; l < tiles[k].length; l++)
            {
                if(tiles[k][l].image != null)
                {
                    if(tiles[k][l].frameIndex < 224)
                        mapGraphics.drawImage(tiles[k][l].image, Tile.tileSize*l, Tile.tileSize*k, 20);
                    else
                        mapGraphics.drawImage(tiles[k][l].altImage, Tile.tileSize*l, Tile.tileSize*k, 20);
                }
                // Tiles of 192 and above keep image for restoreTile and decodeTiles.
                if(tiles[k][l].frameIndex < 192)
                    tiles[k][l].image = null;
                if(tiles[k][l].frameIndex == 0)
                    tiles[k][l].frameIndex = 0;
                else if(tiles[k][l].frameIndex < 64)
                    tiles[k][l].frameIndex = 1;
                else if((tiles[k][l].frameIndex & 0xff) < 128)
                    tiles[k][l].frameIndex = 64;
                else if((tiles[k][l].frameIndex & 0xff) < 160)
                    tiles[k][l].frameIndex = 65;
                else if((tiles[k][l].frameIndex & 0xff) < 192)
                    tiles[k][l].frameIndex = 63;
                else if((tiles[k][l].frameIndex & 0xff) < 219)
                    tiles[k][l].frameIndex = 68;
                else if((tiles[k][l].frameIndex & 0xff) < 224)
                    tiles[k][l].frameIndex = 69;
                else if((tiles[k][l].frameIndex & 0xff) < 251)
                    tiles[k][l].frameIndex = 66;
                else
                    tiles[k][l].frameIndex = 70;
            }
        }
        // A new buffer is made on each load at mapSize and starts as a copy of the map image.
        buffer = Image.createImage(mapSize, mapSize);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.drawImage(mapImage, 0, 0, 20);
        return arrayCursor;
    }
    
    /**
     * Paints the whole map(ONLY!!).
     */
    public static void paint(Graphics g)
    {
        // Offsets are recomputed every frame while running; while paused only once, until
        // decodeTiles clears dirty.
        if (!GameScreen.paused || !dirty)
        {
            dirty = true;/// set to false when map initializes
            if (GameScreen.narrowScreen)
            {
                // With a narrow screen the hero centre sits screenWidth pixels from the left,
                // clamped between 0 and 2*screenWidth - mapSize. With mapSize 256 and screenWidth
                // 88, a centre at 150 gives -62, and a centre at 200 passes 168 and gives -80.
                viewX = 0 - (Hero.x + (Hero.frameSize >> 1)) + GameScreen.screenWidth;
                if (Hero.x + (Hero.frameSize >> 1) < GameScreen.screenWidth)
                    viewX = 0;
                if (Hero.x + (Hero.frameSize >> 1) > mapSize - GameScreen.screenWidth)
                    viewX = (GameScreen.screenWidth << 1) - mapSize;
            }
            else
                viewX = 0;
            
            if (GameScreen.shortScreen)
            {
                // When this comes out positive, a hero y under two tiles shifts the map down by
                // the difference instead of pinning it at 0; the next check stops it at
                // 2*screenHeight - mapSize.
                viewY = GameScreen.screenHeight - (Hero.y + (Hero.frameSize >> 1));
                if (viewY > 0)
                    viewY = Hero.y >= Tile.tileSize * 2 ? 0 : -(Hero.y - Tile.tileSize * 2);
                if (viewY < (GameScreen.screenHeight << 1) - mapSize)
                    viewY = (GameScreen.screenHeight << 1) - mapSize;
            }
            else
                viewY = 0;
        }
        g.drawImage(buffer, viewX, viewY, 20);
    }
    
    /**
     * On the live bufferGraphics object, clips and draws a rect of the map image.
     */
    final public void drawClipped(int x, int y, int size)
    {
        if(bufferGraphics == null)
            bufferGraphics = buffer.getGraphics();
        // Copying the whole map image through this clip restores just the square, erasing any
        // sprite drawn there; the clip then returns to the full map.
        bufferGraphics.setClip(x, y, size, size);
        bufferGraphics.drawImage(mapImage, 0, 0, 20);
        bufferGraphics.setClip(0, 0, mapSize, mapSize);
    }
    
    /**
     * On the live bufferGraphics object, draws an image clipped to a square at (arrayX, y).
     */
    final public void drawTileImage(Image img, int x, int y, int size, int arrayX)
    {
        if(bufferGraphics == null)
            bufferGraphics = buffer.getGraphics();
        // The clip sits at arrayX while the image is drawn at x, so x can shift a sprite strip to
        // show one frame; breakTile passes posX minus blockSize times the block type to show frame
        // type.
        bufferGraphics.setClip(arrayX, y, size, size);
        bufferGraphics.drawImage(img, x, y, 20);
        bufferGraphics.setClip(0, 0, mapSize, mapSize);
    }
    
    /**
     * Breaks the tile.
     * Not only does it change the current tile; it also re-paints the baricade.
     */
    public static void breakTile(int row, int column)
    {
        if(bufferGraphics == null)
            bufferGraphics = buffer.getGraphics();
        if(mapGraphics == null)
            mapGraphics = mapImage.getGraphics();
        // The broken picture goes into both images so later drawClipped restores keep the broken
        // look.
        bufferGraphics.drawImage(tiles[row][column].altImage, Tile.tileSize*column, Tile.tileSize*row, 20);
        mapGraphics.drawImage(tiles[row][column].altImage, Tile.tileSize*column, Tile.tileSize*row, 20);
        
        // Intact 68 becomes broken 66 and any other code becomes 70; restoreTile reverses this
        // pairing.
        if(tiles[row][column].frameIndex == 68)
            tiles[row][column].frameIndex = 66;
        else
            tiles[row][column].frameIndex = 70;
        
        byte cellPos;        
        // levelGrid gives the block index at this cell, or -1 for none; a block there is repainted
        // over the new tile so the barricade stays visible.
        if (Game.blocks != null && (cellPos = Game.levelGrid[row][column]) != -1)
        {
            Barricade.renderer.drawTileImage(Barricade.barricadeImage,
                    Game.blocks[cellPos].posX - (Barricade.blockSize * Game.blocks[cellPos].type),
                    Game.blocks[cellPos].posY, Barricade.blockSize, Game.blocks[cellPos].posX);
        }
        // The explosion is centred across the tile and starts half a tile above its top edge.
        Explosion.spawn((byte)2, (column * Tile.tileSize) + (Tile.tileSize >> 1) - (Explosion.size >> 1), 
                                 (row * Tile.tileSize) - (Tile.tileSize >> 1) , 0, 0);
    }
    
    /**
     * Restores the broken tile to its intact image.
     */
    public static void restoreTile(int row, int column)
    {
        if(bufferGraphics == null)
            bufferGraphics = buffer.getGraphics();
        if(mapGraphics == null)
            mapGraphics = mapImage.getGraphics();
        // The intact picture goes into both images, undoing breakTile.
        bufferGraphics.drawImage(tiles[row][column].image, Tile.tileSize*column, Tile.tileSize*row, 20);
        mapGraphics.drawImage(tiles[row][column].image, Tile.tileSize*column, Tile.tileSize*row, 20);

        // 66 goes back to 68 and any other code to 69.
        if(tiles[row][column].frameIndex == 66)
            tiles[row][column].frameIndex = 68;
        else
            tiles[row][column].frameIndex = 69;
        
        tiles[row][column].visible = false;
    }
}
