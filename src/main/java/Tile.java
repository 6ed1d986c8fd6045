import javax.microedition.lcdui.Image;

/**
 * <p>The Tile class, from which the individual level map tiles are indexed.</p>
 * @see TileMap
 */
public final class Tile {
    //tile image
    public Image image;
    //alternative tile image
    public Image altImage;
    //tile graphic frame index to use
    public int frameIndex = 0;
    //tile visibility
    public boolean visible = false;
    //tile image size
    public static int tileSize;
    
    /**
     * Nothing to set up. tileSize is shared by all tiles and is 12 at map size 192.
     */
    public Tile() {
    
    }
    
}
