/*
 * Drives enemies on the tile map. load places an enemy from a packed level byte, and setMode gives
 * it image set 0 or 1 and works out its grid column and row. Mode 1 also builds the shared missile
 * pool once. loadImages parses one binary resource per mode into static image, offset and
 * frame-part tables that all enemies of that mode share. draw paints a frame by drawing its parts.
 * updatePosition handles falling, landing on ground tiles or blocks, and firing missiles. advance
 * steps the animation frame, and die starts the death frames. The code works on the shared
 * Game.levelGrid, Game.blocks and TileMap.tiles.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy. fixedX and fixedY are positions scaled by 1024 (10 fractional bits). pixelX holds
 * the pixel form of fixedX and pixelY holds the pixel form of fixedY. mode picks one of two
 * shared image sets.
 */
public final class Enemy extends Creature {

	/**
	 * Increased once per die call.
	 */
	public static int deathCount;
	public static Image[][] enemyImages;
	public static short[][][] frameOffsets;
	public static FramePart[][] frameParts;
	public int frame = 0;
	public boolean dying = false;
	/**
	 * Per mode, the first death frame. Together with frameCount this gives death frames 12 to 14
	 * for mode 0 and 14 to 16 for mode 1.
	 */
	public static final byte[] frameEnd = { 12, 14 };
	public static final byte[] frameCount = { 3, 3 };
	/**
	 * Counts constructor calls.
	 */
	public static int instanceCount = 0;
	public static Missile[] missiles;
	/** declares how large the enemy characters should be */
	public static int size;
	public int frameOffset = 0;
	public static int startDelay = 0;
	/** enemies do not animate before this time */
	public static int wakeTime = GameScreen.frameStartMillis + startDelay;
	/**
	 * Missile countdown: -1 idle, 2 armed, 1 fire, 0 done, and below -1 a cooldown counted back up
	 * to -1.
	 */
	private int stateTimer = -1;

	public Enemy() {

		++instanceCount;
	}

	/**
	 * Example with tileSize 16 and size 16: byte 35 gives pixel x 3*16+8-8 = 48 and y 2*16+16-16 =
	 * 32, stored shifted left by 10.
	 */
	public final int load(byte[] levelData, int byteInx, int mode) {
		int inx;
		reset();
		inx = levelData[byteInx] & 0xFF;
		this.fixedX = (inx % 16 * Tile.tileSize) + (Tile.tileSize >> 1);
		this.fixedY = (inx / 16 * Tile.tileSize) + Tile.tileSize;
		this.fixedX -= (size / 2);
		this.fixedY -= size;

		this.pixelX = this.fixedX;
		this.pixelY = this.fixedY;
		this.fixedX <<= 10;
		this.fixedY <<= 10;
		this.active = true;
		this.frame = 0;
		setMode(mode);
		return byteInx + 1;
	}

	/** assigns the mode (image set and behaviour) to the enemy character */
	public final void setMode(int mode) {
		this.mode = mode;
		this.frame = 0;
		this.frameOffset = 0;
		this.stateTimer = -1;
		this.dying = false;
		this.active = true;

		this.pixelX = this.fixedX >> 10;
		this.pixelY = this.fixedY >> 10;

		// Any mode other than 1 is stored as 0. Enemies in the left half of the map face direction
		// 2 and start at frame 2.
		switch(this.mode) {
			case 1:
				// The first mode-1 enemy creates the ten-slot missile pool and its images; later
				// ones reuse them.
				if (Enemy.missiles == null) {
					missiles = new Missile[10];

					for (byte c = 0; c < missiles.length; c++) {
						missiles[c] = new Missile();
					}
					Missile.loadImages();
				}
				if (this.pixelX < (TileMap.mapSize >> 1)) {
					this.direction = 2;
					this.frame = 2;
				}
			break;
			default:
				if (this.pixelX < (TileMap.mapSize >> 1)) {
					this.direction = 2;
					this.frame = 2;
				}
				this.mode = 0;
			break;
		}
		loadImages(this.mode);
		// Enemies past either map edge are pinned to column 15 or 0 and turned to face inward.
		// Otherwise the column uses a quarter-size offset, while updatePosition uses a half-size
		// one.
		if (this.pixelX + size > TileMap.mapSize) {
			this.column = 15;
			this.direction = 0;
		} else if (this.pixelX < 0) {
			this.column = 0;
			this.direction = 2;
		} else {
			this.column = (this.pixelX + (size >> 2)) / Tile.tileSize & 15;
		}
		// An enemy whose bottom is below the map starts inactive.
		if (this.pixelY + size > TileMap.mapSize) {
			this.active = false;
		} else {
			if (this.pixelY + size < 0) {
				this.pixelY += (size >> 3);
			} else {
				// The row below the one holding the sprite's bottom pixel. Example with tileSize
				// 16: pixelY 16 and size 16 give 31 / 16 + 1 = 2.
				this.row = (this.pixelY + size - 1) / Tile.tileSize + 1 & 15;
			}
		}
	}

	/**
	 * Returns false without reading if this mode's tables are already filled. Layout: a count byte
	 * N, then N records of two little-endian 16-bit offsets and one image-number byte, then a part
	 * count with each part's length byte and image indices.
	 */
	public final boolean loadImages(int index) {

		if (enemyImages == null) {
			enemyImages = new Image[2][];
		}
		if (frameOffsets == null) {
			frameOffsets = new short[2][][];
		}
		if (frameParts == null) {
			frameParts = new FramePart[2][];
		}
		if (enemyImages[index] != null) {
			return false;
		}
		try {
			DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream("/Enemy/" + index + ".bin"));
			byte[] dataBytes = new byte[dataStream.available()];
			int pos = 0;
			dataStream.readFully(dataBytes);
			enemyImages[index] = new Image[dataBytes[pos] & 255];
			// The same first byte sizes both arrays; only here does pos move past it.
			frameOffsets[index] = new short[(dataBytes[pos++] & 255)][2];
			int inx;
			for (inx = 0; inx < frameOffsets[index].length; ++inx) {
				frameOffsets[index][inx][0] = (short) (((dataBytes[pos + 1] & 65535) << 8) | (dataBytes[pos] & 255));
				// Offsets are scaled by size / 64, so 32 with size 48 becomes 24.
				frameOffsets[index][inx][0] = (short)((frameOffsets[index][inx][0] * size) / 64);
				++pos;
				++pos;
				frameOffsets[index][inx][1] = (short) (((dataBytes[pos + 1] & 65535) << 8) | (dataBytes[pos] & 255));
				frameOffsets[index][inx][1] = (short) ((frameOffsets[index][inx][1] * size) / 64);
				++pos;
				++pos;
				enemyImages[index][inx] = Image.createImage("/Enemy/enemy" + (dataBytes[pos] & 255) + "_" + size + ".png");
				++pos;
			}
			// Each FramePart lists the image indices drawn together for one frame.
			frameParts[index] = new FramePart[dataBytes[pos++] & 255];
			for (inx = 0; inx < frameParts[index].length; ++inx) {
				frameParts[index][inx] = new FramePart();
				frameParts[index][inx].data = new byte[dataBytes[pos++]];
				for (int inx2 = 0; inx2 < frameParts[index][inx].data.length; ++inx2) {
					frameParts[index][inx].data[inx2] = dataBytes[pos++];
				}
			}
			dataStream.close();
		} catch (IOException iOEx) {
			Game.showError(iOEx.getMessage());
		}
		return true;
	}

	public final void draw(Graphics g) {
		if (!this.active) {
			return;
		}
		if (!this.dying) {
			int index = this.frame + this.frameOffset;
			// Parts are drawn from last to first, so part 0 ends up on top. Anchor 20 is TOP |
			// LEFT.
			for (int inx = frameParts[this.mode][index].data.length - 1; inx >= 0; --inx) {

				g.drawImage(enemyImages[this.mode][frameParts[mode][index].data[inx]], TileMap.viewX + this.pixelX + frameOffsets[mode][frameParts[mode][index].data[inx]][0], TileMap.viewY + this.pixelY + frameOffsets[mode][frameParts[mode][index].data[inx]][1], 20);
			}

		} else {
			// Dying frames are drawn without frameOffset, and a hidden power cell is revealed.
			if (Game.powerCell.hidden) {
				Game.powerCell.hidden = false;
			}
			for (int inx = frameParts[this.mode][this.frame].data.length - 1; inx >= 0; --inx) {

				g.drawImage(enemyImages[this.mode][frameParts[mode][this.frame].data[inx]], TileMap.viewX + this.pixelX + frameOffsets[mode][frameParts[mode][this.frame].data[inx]][0], TileMap.viewY + this.pixelY + frameOffsets[mode][frameParts[mode][this.frame].data[inx]][1], 20);
			}
			if (wakeTime > GameScreen.frameStartMillis) {
				return;
			}
			// Mode 0 trace: frame 12 gives 1 < 3, so 13; 13 gives 2 < 3, so 14; 14 gives 3, so the
			// enemy goes inactive.
			if (this.frame - frameEnd[this.mode] + 1 < frameCount[this.mode]) {
				this.frame++;
			}
			else {
				this.active = false;
			}
		}
	}

	public final void updatePosition() {
		if (!this.active) {
			return;
		}
		this.pixelX = this.fixedX >> 10;
		this.pixelY = this.fixedY >> 10;

		switch(this.state) {
			case 67:
				// fire one missile from the first idle slot
				if (this.stateTimer == 1) {
					for (byte inx = 0; inx < Enemy.missiles.length; ++inx) {
						if (!Enemy.missiles[inx].active) {
							Enemy.missiles[inx].direction = this.direction;
							Enemy.missiles[inx].launch(this.pixelX, this.pixelY);
							break;
						}
					}
					--this.stateTimer;
				}
				if (this.stateTimer == 0) {
					this.state = 69;
					// -30 begins the cooldown that advanceAttack counts back up to -1.
					this.stateTimer = -30;
					break;
				}
			break;
		}
		if (this.pixelX + size > TileMap.mapSize) {
			this.column = 15;
			this.direction = 0;
		} else if (this.pixelX < 0) {
			this.column = 0;
			this.direction = 2;
		} else {
			this.column = (this.pixelX + (size >> 1)) / Tile.tileSize & 15;
		}

		// Past the bottom of the map the enemy is switched off; above the top it keeps descending
		// until it enters the map.
		if (this.pixelY > TileMap.mapSize) {
			this.active = false;
		} else {
			if (this.pixelY + size < 0) {
				this.fixedY += this.speed * GameScreen.frameDelta;
			} else {
				// Row of the tile under the feet, clamped to 15.
				this.row = (this.pixelY + size) / Tile.tileSize;
				if (this.row > 15) {
					this.row = 15;
				}
				// Any frame other than 63, 64, 68 or 69 under the feet means the enemy falls.
				if (TileMap.tiles[this.row][this.column].frameIndex != 64 && TileMap.tiles[this.row][this.column].frameIndex != 63 && TileMap.tiles[this.row][this.column].frameIndex != 68 && TileMap.tiles[this.row][this.column].frameIndex != 69) {
					if (this.state != 66)
					{//Falling
						this.state = 66;
						// Only on the first falling frame: one visible neighbour tile, the right
						// one first, is hidden and its altImage painted into the buffer, and any
						// barricade in that cell is redrawn over it.
						if (this.column + 1 < 16 && TileMap.tiles[this.row][this.column + 1].visible) {
							TileMap.tiles[this.row][this.column + 1].visible = false;
							TileMap.bufferGraphics.drawImage(
									TileMap.tiles[this.row][this.column + 1].altImage,
									(this.column + 1) * Tile.tileSize,
									this.row * Tile.tileSize,
									Graphics.TOP | Graphics.LEFT);

							int block;
							if (Game.blocks != null &&
									(block = Game.levelGrid[this.row][this.column + 1]) >= 0){
								Barricade.renderer.drawTileImage(
										Barricade.barricadeImage,
										Game.blocks[block].posX - (Barricade.blockSize * Game.blocks[block].type),
										Game.blocks[block].posY,
										Barricade.blockSize,
										Game.blocks[block].posX);
							}
						} else if (this.column - 1 > -1 && TileMap.tiles[this.row][this.column - 1].visible) {
							TileMap.tiles[this.row][this.column - 1].visible = false;
							TileMap.bufferGraphics.drawImage(
									TileMap.tiles[this.row][this.column - 1].altImage,
									(this.column - 1) * Tile.tileSize,
									this.row * Tile.tileSize,
									Graphics.TOP | Graphics.LEFT);

							int block;
							if (Game.blocks != null &&
									(block = Game.levelGrid[this.row][this.column - 1]) >= 0){
								Barricade.renderer.drawTileImage(
										Barricade.barricadeImage,
										Game.blocks[block].posX - (Barricade.blockSize * Game.blocks[block].type),
										Game.blocks[block].posY,
										Barricade.blockSize,
										Game.blocks[block].posX);
								}

						}
					}
					if (Game.powerCell.hidden) {
						Game.powerCell.hidden = false;
					}
					this.fixedY += this.speed  * GameScreen.frameDelta;
					int block;
					// Lands on a block in the cell below when the block is at most one column
					// away, the enemy's horizontal midpoint is within blockSize of the block's
					// left edge, and the feet are in the block's top half. The shift applies to
					// posY - size as a whole.
					if (Game.blocks != null && this.row < 15 && (block = Game.levelGrid[this.row][this.column]) >= 0 && Math.abs(this.column - Game.blocks[block].column) <= 1 && this.pixelX + (size >> 1) >= Game.blocks[block].posX && this.pixelX + (size >> 1) - Game.blocks[block].posX <= Barricade.blockSize && this.pixelY + size >= Game.blocks[block].posY && this.pixelY + size < Game.blocks[block].posY + (Barricade.blockSize >> 1)) {
						this.fixedY = Game.blocks[block].posY - size << 10;
					}
					this.pixelY = this.fixedY >> 10;
					int rv;
					// When the feet cross into a new row holding a supporting tile, they snap to
					// that row's top edge.
					if ((rv = (this.pixelY + size) / Tile.tileSize) < 16 && rv != this.row && (TileMap.tiles[rv][this.column].frameIndex == 64 || TileMap.tiles[rv][this.column].frameIndex == 63 || TileMap.tiles[rv][this.column].frameIndex == 68 || TileMap.tiles[rv][this.column].frameIndex == 69)) {
						this.pixelY = rv * Tile.tileSize - size;
						this.fixedY = this.pixelY << 10;
					}



					if (this.pixelY > TileMap.mapSize) {
						this.die();
					}
				} else if (this.pixelY + size > this.row * Tile.tileSize) {
					this.fixedY += this.speed  * GameScreen.frameDelta;

					int block;
					if (Game.blocks != null && this.row < 15 && (block = Game.levelGrid[this.row][this.column]) >= 0 && Math.abs(this.column - Game.blocks[block].column) <= 1 && this.pixelX + (size >> 1) >= Game.blocks[block].posX
							&& this.pixelX + (size >> 1) - Game.blocks[block].posX <= Barricade.blockSize && this.pixelY + size >= Game.blocks[block].posY && this.pixelY + size < Game.blocks[block].posY + (Barricade.blockSize >> 1)) {
						this.fixedY = Game.blocks[block].posY - size << 10;
					}
					this.pixelY = this.fixedY >> 10;
					int rv;
					if ((rv = (this.pixelY + size) / Tile.tileSize) < 16 && rv != this.row && (TileMap.tiles[rv][this.column].frameIndex == 64 || TileMap.tiles[rv][this.column].frameIndex == 63 || TileMap.tiles[rv][this.column].frameIndex == 68 || TileMap.tiles[rv][this.column].frameIndex == 69)) {
						this.pixelY = rv * Tile.tileSize - size;
						this.fixedY = this.pixelY << 10;
					}



				}
				// Row is recomputed after the move, so the next frame tests the tile now under the
				// feet.
				this.row = (this.pixelY + size) / Tile.tileSize;
				if (this.row > 15) {
					this.row = 15;
				}
			}
		}
	}

	/** Advances animation frames */
	public final void advance() {
		// Dying enemies are animated only by draw.
		if(this.dying){
			return;}
		switch (this.mode) {
			case 0:
				advanceWalk();
				return;
			case 1:
				advanceAttack();
				return;
			case 2:
				advanceIdle();
			break;
			default:
			break;
		}
	}

	/** Starts the death animation and uncovers a hidden neighbouring tile */
	public final void die() {
		this.dying = true;
		// Jumps to the first death frame. Then, unless already falling, it uncovers a neighbour
		// tile in the same way as updatePosition.
		this.frame = Enemy.frameEnd[this.mode];
		++deathCount;
		if (this.state != 66)
		{//Falling
			this.state = 66;
			if (this.column + 1 < 16 && TileMap.tiles[this.row][this.column + 1].visible) {
				TileMap.tiles[this.row][this.column + 1].visible = false;
				TileMap.bufferGraphics.drawImage(
						TileMap.tiles[this.row][this.column + 1].altImage,
						(this.column + 1) * Tile.tileSize,
						this.row * Tile.tileSize,
						Graphics.TOP | Graphics.LEFT);
				if (Game.blocks != null){
					int block;
						if ((block = Game.levelGrid[this.row][this.column + 1]) >= 0){
							Barricade.renderer.drawTileImage(
									Barricade.barricadeImage,
									Game.blocks[block].posX -
									(Barricade.blockSize * Game.blocks[block].type),
									Game.blocks[block].posY,
									Barricade.blockSize,
									Game.blocks[block].posX);
						}
					}
			} else if (this.column - 1 > -1  && TileMap.tiles[this.row][this.column - 1].visible){
				TileMap.tiles[this.row][this.column - 1].visible = false;
				TileMap.bufferGraphics.drawImage(
						TileMap.tiles[this.row][this.column - 1].altImage,
						(this.column-1) * Tile.tileSize,
						this.row * Tile.tileSize,
						Graphics.TOP | Graphics.LEFT);

				if (Game.blocks != null){
					int block;
					if ((block = Game.levelGrid[this.row][this.column - 1]) >= 0){
							Barricade.renderer.drawTileImage(
									Barricade.barricadeImage,
									Game.blocks[block].posX -
									(Barricade.blockSize * Game.blocks[block].type),
									Game.blocks[block].posY,
									Barricade.blockSize,
									Game.blocks[block].posX);
					}
				}
			}
		}
	}

	/**advanceWalk: a method used to create the animation for walking sprites based on the orientation */
	private void advanceWalk() {
		if (wakeTime > GameScreen.frameStartMillis) {
			return;

		}
		// State 64 adds 4 and state 68 adds 8 to the drawn frame. Example: state 68, direction 2
		// and frame 3 draw part 11.
		this.frameOffset = 0;
		switch (this.state) {
			case 64:
				this.frameOffset = 4;
			break;
			case 68:
				this.frameOffset = 8;
			break;
			default:
		}
		switch (this.direction) {
			case 0:
				// Direction 0 cycles frames 0 and 1; direction 2 cycles 2 and 3.
				this.frame = this.frame + 1 > 1 ? 0 : this.frame + 1;
			break;

			case 2:
				this.frame = this.frame + 1 > 3 ? 2 : this.frame + 1;
			break;
		}
	}

	/**advanceAttack: a method used to create the animation for attack sprites based on the orientation */
	private void advanceAttack() {
		if (wakeTime > GameScreen.frameStartMillis) {
			return;

		}
		this.frameOffset = 0;
		switch (this.state) {
			case 64:
				this.frameOffset = 4;
			break;

			case 67:
				// stateTimer -1 means idle. Entering state 67 arms it at 2, and the countdown
				// below brings it to 1, when updatePosition fires.
				if (this.stateTimer == -1) {
					this.stateTimer = 2;
				} else if (this.stateTimer < -1){
					this.state = 66;
				}
			break;

			case 68:
				this.frameOffset = 8;
			break;
			default:
			break;
		}



		switch (this.direction) {
			case 0:
				if (this.state != 67) {
					this.frame = this.frame + 1 > 1 ? 0 : this.frame + 1;

					// The cooldown rises by one per tick. From -30 it reaches -1 after 29 ticks,
					// and the next tick sets state 66 unless the state is 64 or 68.
					if (this.stateTimer < -1) {
						++this.stateTimer;
					} else if (this.state != 64 && this.state != 68){
							this.state = 66;
						}
				}
				else
				{
					// While attacking, the frame is held at 12 (or 13 for direction 2) and the
					// armed timer goes from 2 to 1, which lets updatePosition fire.
					this.frame = 12;
					if (this.stateTimer > -1) {
						--this.stateTimer;
					}
				}
			break;


			case 2:
				if (this.state != 67) {
					this.frame = this.frame + 1 > 3 ? 2 : this.frame + 1;

					if (this.stateTimer < -1) {
						++this.stateTimer;
					} else if (this.state != 64 && this.state != 68){
						this.state = 66;
						}
				}
				else
				{
					this.frame = 13;
					if (this.stateTimer > -1) {
						--this.stateTimer;
					}
				}
			break;
		}
	}

	/**advanceIdle: a method used to create the animation for mode 2 sprites based on the orientation */
	private void advanceIdle() {
		this.frameOffset = 0;
		switch (this.state) {
			case 64:
				this.frameOffset = 0;
			break;
			default:
		}


		switch (this.direction) {
			case 2:
				// Direction 2 cycles frames 3 to 5 and direction 0 cycles 0 to 2; frameOffset
				// stays 0.
				this.frame = this.frame + 1 > 5 ? 3 : this.frame + 1;
			break;

			case 0:
				this.frame = this.frame + 1 > 2 ? 0 : this.frame + 1;
			break;

			default:
			break;
		}

	}

	/**
	 * One animation frame: the indices into the mode's images and offsets that draw paints.
	 */
	static final class FramePart {

		byte[] data;

	}
}
