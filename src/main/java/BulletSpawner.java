/** A spawn point that activates a free sprite at its position.
*/
public final class BulletSpawner
{
    public int posX, posY;
    public static byte nextSpawner = -1;
    
    /** reads in the postions for each Bullet Spawner */
    final public int readPosition(byte[] levelArray, int arrayCursor)
    {
        /// Reads positions
        int i = levelArray[arrayCursor];
        // The second byte is the column. x is centred on the column's left edge, and a negative
        // column means one tile left of the map.
        int j = levelArray[arrayCursor+1] >= 0 ? Tile.tileSize * (int)levelArray[arrayCursor+1]: -Tile.tileSize;
        j -= Enemy.size / 2;
        // The first byte is the row. The enemy's bottom lands on the bottom of that row, and a
        // negative row means one tile above the map.
        i = i >= 0 ? Tile.tileSize * i + Tile.tileSize: -Tile.tileSize;
        i -= Enemy.size;
        
        /// positions are stored as fixed point values
        posX = j << 10;
        // 10 fractional bits. With tileSize 16, column 3 and Enemy.size 16, posX = (48 - 8) << 10
        // = 40960.
        posY = i << 10;
        
        return arrayCursor + 2;
    }
    
    ///Puts an enemy into the game.
    final public void spawnEnemy()
    {
        /// Spawn!
        for (int i = 0; i < Game.enemies.length; i++)
        {
            // Only the first inactive slot is used. If every slot is active no enemy appears, but
            // nextSpawner still advances.
            if (Game.enemies[i] == null)
                Game.enemies[i] = new Enemy(); /// the sprite didn't exist yet

            if (Game.enemies[i].active)
                continue; /// This sprite is already in use
            else
            {
                Game.enemies[i].reset();
                Game.enemies[i].fixedX = posX;
                Game.enemies[i].fixedY = posY;
                Game.enemies[i].setMode(2);
                break;
            }
        }
        
        /// advances to the next spawner.
        nextSpawner++;
        // Starting from -1, the first call yields 0. The count wraps at 10 or at spawners.length,
        // whichever is smaller.
        if (nextSpawner >= 10 || nextSpawner >= Game.spawners.length)
           nextSpawner =  0;  
    }
}
