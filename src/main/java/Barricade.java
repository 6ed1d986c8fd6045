/*
 * Models a falling block on a 16-column level grid. load decodes a packed cell byte and a type
 * byte. update drops the block through open tiles using a 10-bit fixed-point Y, keeps its tag in
 * Game.levelGrid in step with its row, and kills the hero or enemies beneath it while it falls.
 * damage subtracts health and, at zero, erases the block and frees its grid cell. The static
 * blockSize, speed, barricadeImage and renderer are shared by all blocks and must be set before
 * update runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Barricade {

	/** the type of block */
	public int type;
	/** how much damage the block can take */
	public int health;
	/** a coordinate on the X axis */
	public int posX;
	/** a coordinate on the Y axis */
	public int posY;
	/** the Y coordinate shifted for better accuracy */
	public int posYFixed;
	/** the grid row below the block */
	public int row;
	/** the grid column of the block */
	public int column;

	/**
	 * Written into the Game.levelGrid cell the block occupies; other blocks read that cell back as
	 * an index into Game.blocks.
	 */
	public byte tag;

	public static int blockSize;
	public static int speed;
	public static Image barricadeImage;
	public static TileMap renderer;

	/** a boolean that determines if a block is moving; blocks only move when there is an empty space beneath them */
	public boolean moving = false;

	public static boolean loadImage(){
		try{
			barricadeImage = Image.createImage("/barricades_" + blockSize + ".png");

		}
		catch (IOException e){
			Game.showError("unable to load the barricade image");
		}
		return true;
	}

	/**
	 * Reads two bytes: a cell (row = value / 16, column = value % 16) and a type. Example with
	 * tileSize 16 and blockSize 12: cell 35 gives posY 2*16+16-12 = 36, posX 3*16+8-6 = 50, row 3,
	 * column 3.
	 */
	public final int load(byte[] levelData, int byteInx) {

		int block;
		block = levelData[byteInx] & 0xFF;
		byteInx++;

		this.posY = (block / 16 * Tile.tileSize) + Tile.tileSize - Barricade.blockSize;
		this.posX = (block % 16 * Tile.tileSize) + (Tile.tileSize >> 1) - (Barricade.blockSize >> 1);
		this.posYFixed = this.posY << 10;
		this.row = (block / 16) + 1;
		this.column = block % 16;
		this.type = levelData[byteInx];

		// Only -1, -2 and -3 are remapped (to types 0, 1, 2 with health 1, 2, 127); other values
		// keep their type and leave health unchanged.
		switch (this.type) {
			case -1:
				this.type = 0;
				this.health = 1;
			break;
			case -2:
				this.type = 1;
				this.health = 2;
			break;
			case -3:
				this.type = 2;
				this.health = 127;
			break;

			default:
		}
		return byteInx+1;
	}

	public final void damage(int hp) {
		this.health -= hp;
		// At zero health the block is erased, its grid cell (row - 1) is cleared and it is parked
		// off the map.
		if (this.health <= 0) {
			renderer.drawClipped(this.posX, this.posY, blockSize);
			if (this.row <= 16) {
				Game.levelGrid[this.row - 1][this.column] = -1;
			}
			this.health = 0;
			this.posX = -255;
			this.posY = -255;
			this.row = -14;
		}
	}

	public final void update() {
		if (this.health <= 0) {
			return;
		}

		// -1 means no block in the cell below.
		byte bLock = -1;
		int tileID = 0;
		if (this.row <= 15) {

			bLock = Game.levelGrid[this.row][this.column];

			tileID = TileMap.tiles[this.row][this.column].frameIndex;

		}
		if (this.row > 16) {	// the block has fallen off the map
			damage(127);
			return;
		}

		// Falls only onto one of the listed tile frames, and only if the cell below is empty or
		// holds a block that is itself falling.
		if ((tileID == 0 || tileID == 1 || tileID == 66 || tileID == 70 || tileID == 65) && (bLock == -1 || Game.blocks[bLock].moving == true)) {
			this.moving = true;

			renderer.drawClipped(this.posX, this.posY, blockSize);


			// Example: speed 2048 and frameDelta 1 move posYFixed by 2048, which is 2 pixels after
			// the shift by 10.
			this.posYFixed += speed * GameScreen.frameDelta;
			this.posY = this.posYFixed >> 10;
			int previousRow;
			// On entering a new row the old cell is cleared first, then the landing checks run and
			// the tag is written into the settled cell.
			if ((previousRow = (this.posY + Barricade.blockSize) / Tile.tileSize) != this.row) {
				Game.levelGrid[this.row - 1][this.column] = -1;
				this.row = previousRow;

				if (this.row <= 15) {
					if (bLock == -1) {
						bLock = Game.levelGrid[this.row][this.column];
					}
					int tile = TileMap.tiles[this.row][this.column].frameIndex;
					if (bLock != -1) {
						// Snaps onto the top of a block below so the two never overlap.
						if (Game.blocks[bLock].posY - this.posY < Barricade.blockSize) {
							this.posY = Game.blocks[bLock].posY - Barricade.blockSize;
							this.posYFixed = this.posY << 10;
						}
					} else if (tile == 64 || tile == 63 || tile == 68 || tile == 69) {
						this.posYFixed = (this.row * Tile.tileSize - Barricade.blockSize) << 10;
						this.posY = this.posYFixed >> 10;
						this.moving = false;
					}
					int settledRow = (this.posY + Barricade.blockSize) / Tile.tileSize;
					this.row = settledRow;
					if (settledRow <= 15) {
						Game.levelGrid[settledRow - 1][this.column] = this.tag;
					}
				}
			}

			// The X passed is shifted left by blockSize per type.
			renderer.drawTileImage(
					barricadeImage,
					this.posX - Barricade.blockSize * this.type,
					this.posY,
					Barricade.blockSize,
					this.posX);
			// Kills the hero only if it is in the same column, in a lower row, and its vertical
			// midpoint lies within blockSize below posY.
			if (Hero.column == this.column) {

				if (Hero.row > this.row &&
					(Hero.y + (Hero.frameSize >> 1) - this.posY) < blockSize &&
					(Hero.y + (Hero.frameSize >> 1) - this.posY) > 0)
				{
						Game.hero.die();
				}
			}


			for (int s = Game.enemies.length - 1; s >= 0; s--) {
				if (Game.enemies[s] != null && Game.enemies[s].active && !Game.enemies[s].dying &&
											   Game.enemies[s].column == this.column &&
											   Game.enemies[s].row > this.row &&
						(Game.enemies[s].pixelY + (Enemy.size >> 1) - this.posY) < blockSize &&
						(Game.enemies[s].pixelY + (Enemy.size >> 1) - this.posY) > 0) {
					// Each enemy crushed adds 150 to both score and botBonus.
					Game.enemies[s].die();
					Game.score += 150;
					Game.botBonus += 150;
				}
			}

		} else {
			// A block that cannot fall loses its moving flag, so a block above it stops treating
			// it as open space.
			if (this.moving) {
				this.moving = false;
			}
		}
	}
}
