/*
 * Holds the shared explosion sprite sheet and a fixed pool of explosion animations. spawn fills a
 * free pool slot; each one then drifts by dx, dy and steps through frames 0 to 4 before freeing
 * itself. The frame picks the sheet column and direction picks the row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One explosion animation from a fixed pool in Game.explosions. frame -1 marks a free slot.
 */
public final class Explosion {

    public int frame;
    public static int size;
    public byte direction;
    public static Image image;
    public static int frameDelay;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public static int timer;

    static {
        Explosion.frameDelay = 20;
    }

    public Explosion() {
        if (Explosion.size == 0) {
            Explosion.size = 32;
        }
        // Creating any instance resets the timer shared by the whole pool.
        Explosion.timer = 0;
        this.frame = -1;
    }

    public static boolean loadImage() {
        try {
            // On failure, image stays null and draw skips every explosion.
            Explosion.image = Image.createImage("/explosion_" + Explosion.size + ".png");
            return true;
        } catch (Exception e) {
            Explosion.image = null;
            return false;
        }
    }

    public static void spawn(final byte direction, final int x, final int y, final int dx, final int dy) {
        // Searches for a free slot from the end; if every slot is busy, the explosion is silently
        // dropped.
        for (int i = Game.explosions.length - 1; i >= 0; --i) {
            if (Game.explosions[i].frame == -1) {
                Game.explosions[i].frame = 0;
                Game.explosions[i].direction = direction;
                Game.explosions[i].x = x;
                Game.explosions[i].y = y;
                Game.explosions[i].dx = dx;
                Game.explosions[i].dy = dy;
                return;
            }
        }
    }

    public final void draw(final Graphics g) {
        if (this.frame == -1 || Explosion.image == null) {
            return;
        }
        g.setClip(TileMap.viewX + this.x, TileMap.viewY + this.y, Explosion.size, Explosion.size);
        // Shifting the sheet left by size * frame and up by size * direction places that one cell
        // inside the clip.
        g.drawImage(Explosion.image, TileMap.viewX + this.x - Explosion.size * this.frame, TileMap.viewY + this.y - Explosion.size * this.direction, 20);
        g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
    }

    public final void update() {
        // Nothing moves or animates while the shared timer is ahead of
        // GameScreen.frameStartMillis.
        if (this.frame == -1 || Explosion.timer > GameScreen.frameStartMillis) {
            return;
        }
        this.x += this.dx;
        this.y += this.dy;
        if (Explosion.timer > GameScreen.frameStartMillis) {
            return;
        }
        // Frames 0 to 4 each show for one step, and the fifth update frees the slot.
        if (++this.frame > 4) {
            this.frame = -1;
        }
    }

}
