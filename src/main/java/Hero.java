/*
 * Moves, animates and draws the player character, whose state is held entirely in static fields on
 * a 16×16 tile grid. Positions live in fixedX/fixedY as 22.10 fixed point; update(), the move
 * methods and the gravity step change them, and x, y, row and column are derived from them again
 * each frame. A single state number picks the sprite-sheet frame and the mode: 0–2 walking right,
 * 3–5 walking left, 6–7 climbing, and 8–10 or 11–13 the two death sequences that draw() steps
 * through. Bomb handling (tryGrab, dropBomb, setBomb) shares the grabbing/grabbedEntity pair and
 * the pickups count with update() and die().
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero
{
  /**
   * Positions in 1/1024 pixel units, so speeds scaled by frameDelta can move by fractions of a
   * pixel; x and y are these shifted right by 10.
   */
  public static int fixedX;
  public static int fixedY;
  public static int x;
  public static int y;
  public static int drawX;
  public static int drawY;
  public static int stateTime = 0;
  public static int stateDelay;
  public static int speed;
  public static int airSpeed;
  public static Image heroImage;
  public static int row;
  public static int column;
  public static BombSprite grabbedEntity;
  public static boolean grabbing = false;
  public static int pickups;
  public static boolean airborne = false;
  public static int fallStartY;
  /**
   * Doubles as the frame index into the horizontal hero strip and as the movement mode tested
   * throughout (below 6, 6–7, 8 and above).
   */
  public static int state;
  public static int frameSize;
  
// { Image
  public static boolean loadImage()
  {
    try
    {
      // The strip is loaded once and chosen by frameSize, so frameSize must be set before the
      // first call.
      if (heroImage == null)
        heroImage = Image.createImage("/Hero/hero_" + frameSize + ".png");
      return true;
    }
    catch (IOException ex)
    {
      Game.showError("Could not load hero images");
      return false;
    }
  }// } End loadImage()


// { Read
  public static int readPosition(byte[] fileBytes, int fpos)
  {
    try
    {
      if (heroImage == null)
        heroImage = Image.createImage("/Hero/hero_" + frameSize + ".png");
      // One byte packs the start cell as row*16+column, read unsigned; byte 0x35 gives row 3,
      // column 5.
      column = 255 & fileBytes[fpos];
      row = column / 16;
      column %= 16;
      // With tileSize 16 and column 5, x = 80 − 8 = 72; y puts the sprite's bottom on the bottom
      // edge of the cell's row.
      x = column * Tile.tileSize - (Tile.tileSize >> 1);
      y = row * Tile.tileSize + Tile.tileSize - frameSize;
      fallStartY = y;
      fixedX = x << 10;
      fixedY = y << 10;
      // Starting cells in the right half of the grid face left (first left-walk frame), the rest
      // face right.
      if (column > 7)
        state = 3;
      else
        state = 0;
    }
    catch (IOException ex)
    {
      Game.showError(ex.toString());
    }
    // Always consumes exactly one byte, even if the image load fails.
    return fpos + 1;
  }// } End readPosition()


// { Draw
  public static void draw(Graphics g)
  {
    // Syncs the integer pixel position from the fixed-point values before drawing.
    x = fixedX >> 10;
    y = fixedY >> 10;
    if (GameScreen.paused)
    {
      g.setClip(TileMap.viewX + x, TileMap.viewY + y, frameSize, frameSize);
      // The clip shows one frame; shifting the strip left by state*frameSize brings frame number
      // state into it. Anchor 20 is TOP|LEFT.
      g.drawImage(heroImage, TileMap.viewX + x - state * frameSize, TileMap.viewY + y, 20);
      g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
    }
    else
    {
      if (GameScreen.narrowScreen)
      {
        // On narrow screens the hero moves freely until its centre reaches screenWidth, then stays
        // pinned there while the map scrolls.
        if (x + (frameSize >> 1) < GameScreen.screenWidth)
          drawX = x;
        else
          drawX = GameScreen.screenWidth - (frameSize >> 1);
        // Near the map's right end the pin is released; once the centre passes mapSize −
        // screenWidth the draw position follows x again, offset by 2*screenWidth − mapSize.
        if (x + (frameSize >> 1) > TileMap.mapSize - GameScreen.screenWidth)
          drawX = (GameScreen.screenWidth << 1) + (x - TileMap.mapSize);
      }
      else
        drawX = x;
      if (GameScreen.shortScreen)
        drawY = TileMap.viewY + y;
      else
        drawY = y;
      // Once the last death frame (10 or 13) has fallen below the map, the hero is no longer
      // drawn.
      if (y <= TileMap.mapSize || state != 10 && state != 13)
      {
        g.setClip(drawX, drawY, frameSize, frameSize);
        if (state >= 8)
        {
          g.drawImage(heroImage, drawX - state * frameSize, drawY, 20);
          // Death frames advance only once stateTime is no later than the current frame start, so
          // the sequence is timed through stateTime.
          if (stateTime > GameScreen.frameStartMillis)
          {
            g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
            return;
          }
          // Each sequence stops at its last frame: 8 and 9 step up to 10, 11 and 12 step up to 13.
          if (state < 10)
            ++state;
          else if (state >= 11 && state < 13)
            ++state;
        }
        else
          g.drawImage(heroImage, drawX - state * frameSize, drawY, 20);
        g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
      }
    }
  }// } End draw()


// { Move -> Right
  public static void moveRight()
  {
    byte enemyGridIdx = -1;
    // Cycles the right-walk frames 0→1→2→0 on timed steps; climbing and dying states are left
    // alone here.
    if (state < 6)
    {
      if (stateTime <= GameScreen.frameStartMillis)
        ++state;
      if (state > 2)
        state = 0;
    }
    if (x + (frameSize >> 1) >= TileMap.mapSize)
      return;
    byte gridIdx = -1;
    // Blocks are looked up by grid cell in levelGrid; column+1 is the cell to the right. The first
    // lookup uses the row above the feet row, and a climbing or airborne hero also checks the feet
    // row.
    if (Game.blocks != null && column < 15)
    {
      gridIdx = Game.levelGrid[row - 1][column + 1];
      if (state >= 6 && state < 8 || airborne)
      {
        enemyGridIdx = gridIdx;
        gridIdx = Game.levelGrid[row][column + 1];
      }
      // Movement is stopped if any of three vertical overlaps with the block ahead holds (head
      // band inside it, a moving block spanning the body, or feet inside it) and the hero's centre
      // is already within half a block of the block's left edge.
      if (gridIdx != -1 && (y + (frameSize >> 3) <= Game.blocks[gridIdx].posY + Barricade.blockSize && y + (frameSize >> 3) > Game.blocks[gridIdx].posY || y + (frameSize >> 3) < Game.blocks[gridIdx].posY && y + frameSize > Game.blocks[gridIdx].posY + Barricade.blockSize && Game.blocks[gridIdx].moving || y + frameSize <= Game.blocks[gridIdx].posY + Barricade.blockSize && y + frameSize > Game.blocks[gridIdx].posY) && x + (frameSize >> 1) > Game.blocks[gridIdx].posX - (Barricade.blockSize >> 1))
        return;
      if (enemyGridIdx != -1 && y + (frameSize >> 3) <= Game.blocks[enemyGridIdx].posY + Barricade.blockSize && y + frameSize > Game.blocks[enemyGridIdx].posY && Math.abs(Game.blocks[enemyGridIdx].posX - (x + (frameSize >> 1))) < Barricade.blockSize >> 1)
        return;
    }
    int tileRow = row;
    // When the feet are at or above the top of the current row, the hero is standing on the row
    // above it, so the wall test uses that row.
    if (y + frameSize <= row * Tile.tileSize)
      --tileRow;
    // Tile 69 acts as a wall: the hero may not pass the middle of its own cell towards it.
    if (column < 15 && TileMap.tiles[tileRow][column + 1].frameIndex == 69 && x > column * Tile.tileSize - (Tile.tileSize >> 1))
      return;
    if (state < 6 && !airborne)
    {
      // Ordinary walking just advances the fixed-point x by speed scaled by frameDelta.
      fixedX += speed * GameScreen.frameDelta;
      return;
    }
    int tempState = 0;
    if (airborne)
    {
      fixedX += airSpeed * GameScreen.frameDelta;
      if (state < 6)
        return;
    }
    else
    {
      if (state < 6)
        return;
      fixedX += speed * GameScreen.frameDelta;
      if (stateTime > GameScreen.frameStartMillis)
        return;
      // Climbing alternates between frames 6 and 7: any value other than 6 becomes 6, and 6
      // becomes 7.
      if (state != 6)
        tempState = 6;
      else
        tempState = state + 1;
    }
    state = tempState;
  }// } End moveRight()


// { Move -> Left
  public static void moveLeft()
  {
    byte gridIdx = -1;
    if (state < 6)
    {
      if (stateTime <= GameScreen.frameStartMillis)
        ++state;
      if (state < 3 || state > 5)
        state = 3;
    }
    if (x + (frameSize >> 1) <= 0)
      return;
    byte enemyGridIdx = -1;
    if (Game.blocks != null && column > 0)
    {
      enemyGridIdx = Game.levelGrid[row - 1][column - 1];
      if (state >= 6 && state < 8 || airborne)
      {
        gridIdx = enemyGridIdx;
        enemyGridIdx = Game.levelGrid[row][column - 1];
      }
      if (enemyGridIdx != -1 && (y + (frameSize >> 3) <= Game.blocks[enemyGridIdx].posY + Barricade.blockSize && y + (frameSize >> 3) > Game.blocks[enemyGridIdx].posY || y + (frameSize >> 3) < Game.blocks[enemyGridIdx].posY && y + frameSize > Game.blocks[enemyGridIdx].posY + Barricade.blockSize && Game.blocks[enemyGridIdx].moving || y + frameSize <= Game.blocks[enemyGridIdx].posY + Barricade.blockSize && y + frameSize > Game.blocks[enemyGridIdx].posY) && x + (frameSize >> 1) < Game.blocks[enemyGridIdx].posX + Barricade.blockSize + (Barricade.blockSize >> 1))
        return;
      if (gridIdx != -1 && y + (frameSize >> 3) <= Game.blocks[gridIdx].posY + Barricade.blockSize && y + frameSize > Game.blocks[gridIdx].posY && Math.abs(x - Game.blocks[gridIdx].posX) < Barricade.blockSize >> 1)
        return;
    }
    int tileRow = row;
    if (y + frameSize <= row * Tile.tileSize)
      --tileRow;
    if (column > 0 && TileMap.tiles[tileRow][column - 1].frameIndex == 69 && x < column * Tile.tileSize - (Tile.tileSize >> 1))
      return;
    if (state < 6 && !airborne)
    {
      fixedX -= speed * GameScreen.frameDelta;
      return;
    }
    int tempState = 3;
    if (airborne)
    {
      fixedX -= airSpeed * GameScreen.frameDelta;
      if (state >= 3 && state <= 5)
        return;
    }
    else
    {
      if (state < 6)
        return;
      fixedX -= speed * GameScreen.frameDelta;
      if (stateTime > GameScreen.frameStartMillis)
        return;
      if (state != 6)
        tempState = 6;
      else
        tempState = state + 1;
    }
    state = tempState;
  }// } End moveLeft()


// { Move -> Up
  public static void climbUp()
  {
    // Once a fall has reached four tiles, the distance that kills on landing, climbing can no
    // longer catch it.
    if (airborne && y - fallStartY >= Tile.tileSize * 4)
      return;
    if (grabbing)
      return;
    if (y + (frameSize >> 1) <= 0)
      return;
    // Climbing needs a tile 65 or 63 in the current cell or the one above.
    if ((row <= 0 || TileMap.tiles[row - 1][column].frameIndex != 65 && TileMap.tiles[row - 1][column].frameIndex != 63) && TileMap.tiles[row][column].frameIndex != 65 && TileMap.tiles[row][column].frameIndex != 63)
      return;
    fixedY -= speed * GameScreen.frameDelta;
    y = fixedY >> 10;
    airborne = false;
    if (Game.blocks != null && row - 1 > 0)
    {
      byte enemyGridIdx = Game.levelGrid[row - 2][column];
      // Block two rows up, in the cell above the head: if the head reaches its underside, the hero
      // is held just below it.
      if (enemyGridIdx != -1 && y + (frameSize >> 1) <= Game.blocks[enemyGridIdx].posY + Barricade.blockSize && y + frameSize >= Game.blocks[enemyGridIdx].posY)
      {
        // Shift binds after addition, so the whole pixel sum is converted to fixed point.
        fixedY = Game.blocks[enemyGridIdx].posY + Barricade.blockSize - (frameSize >> 1) << 10;
        return;
      }
    }
    // At the top of a climb, when nothing climbable is above and the feet have reached the row's
    // top: on tile 63 the hero stands (state 0), on 65 it stays in the climbing pose.
    if (TileMap.tiles[row - 1][column].frameIndex != 65 && TileMap.tiles[row - 1][column].frameIndex != 63)
    {
      if (TileMap.tiles[row][column].frameIndex == 63 && y + frameSize <= row * Tile.tileSize)
      {
        fixedY = row * Tile.tileSize - frameSize << 10;
        state = 0;
        return;
      }
      if (TileMap.tiles[row][column].frameIndex == 65 && y + frameSize <= row * Tile.tileSize)
      {
        fixedY = row * Tile.tileSize - frameSize << 10;
        if (state < 6)
          state = 6;
        return;
      }
    }
    if (stateTime > GameScreen.frameStartMillis)
      return;
    if (state != 6)
      state = 6;
    else
      ++state;
  }// } End climbUp()


// { Move -> Down
  public static void climbDown()
  {
    if (airborne && y - fallStartY >= Tile.tileSize * 4)
      return;
    if (grabbing)
      return;
    // Same climbing-tile requirement as climbUp. Tiles 64, 68 and 69 under the feet end the
    // descent.
    if (TileMap.tiles[row][column].frameIndex != 65 && TileMap.tiles[row][column].frameIndex != 63 && TileMap.tiles[row - 1][column].frameIndex != 65 && TileMap.tiles[row - 1][column].frameIndex != 63)
      return;
    if (TileMap.tiles[row][column].frameIndex == 64 || TileMap.tiles[row][column].frameIndex == 68 || TileMap.tiles[row][column].frameIndex == 69)
    {
      if (state >= 6)
        state = 0;
      return;
    }
    fixedY += speed * GameScreen.frameDelta;
    y = fixedY >> 10;
    // Row containing the feet after this step, masked to 0–255.
    int enemyRow = 255 & (y + frameSize) / Tile.tileSize;
    airborne = false;
    // Entering a new row above a floor tile snaps the feet to the top of row+1 and ends the climb.
    if (row < 15 && row != enemyRow && (TileMap.tiles[row + 1][column].frameIndex == 64 || TileMap.tiles[row + 1][column].frameIndex == 68 || TileMap.tiles[row + 1][column].frameIndex == 69))
    {
      fixedY = (row + 1) * Tile.tileSize - frameSize << 10;
      state = 0;
      return;
    }
    byte gridIdx;
    if (Game.blocks != null && enemyRow < 16)
    {
      gridIdx = Game.levelGrid[enemyRow][column];
      // A block in the feet cell also ends the descent, with the feet placed on its top.
      if (gridIdx != -1 && y + frameSize >= Game.blocks[gridIdx].posY && y + frameSize < Game.blocks[gridIdx].posY + Barricade.blockSize)
      {
        fixedY = Game.blocks[gridIdx].posY - frameSize << 10;
        state = 0;
        return;
      }
    }
    if (state < 6)
      state = 6;
    if (stateTime > GameScreen.frameStartMillis)
      return;
    if (state != 6)
      state = 6;
    else
      ++state;
  }// } End climbDown()


// { Gravity
  private void applyGravity()
  {
    byte gridIdx = -1;
    if (Game.blocks != null)
    {
      gridIdx = Game.levelGrid[row][column];
      // Standing inside a cell holding a stationary block counts as ground; landing after a fall
      // of four tiles or more kills.
      if (gridIdx != -1 && !Game.blocks[gridIdx].moving)
      {
        if (airborne)
        {
          if (y - fallStartY >= Tile.tileSize * 4)
            die();
          airborne = false;
        }
        return;
      }
    }
    // The fall height is measured from the y where falling began.
    if (!airborne)
    {
      airborne = true;
      fallStartY = y;
    }
    fixedY += speed * GameScreen.frameDelta;
    y = fixedY >> 10;
    // Row of the feet after this step of falling, used for both block and tile landing tests.
    int nextRow = 255 & (y + frameSize) / Tile.tileSize;
    if (Game.blocks != null && nextRow < 16)
    {
      gridIdx = Game.levelGrid[nextRow][column];
      // A block only catches the hero while the feet are within its upper half, so a fast step may
      // fall past it.
      if (gridIdx != -1 && y + frameSize >= Game.blocks[gridIdx].posY && y + frameSize < Game.blocks[gridIdx].posY + (Barricade.blockSize >> 1))
      {
        y = Game.blocks[gridIdx].posY - frameSize;
        fixedY = y << 10;
        if (y - fallStartY >= Tile.tileSize * 4)
          die();
        airborne = false;
      }
    }
    // Unlike climbDown(), tile 63 also counts as floor here.
    if (row < 15 && nextRow != row && (TileMap.tiles[row + 1][column].frameIndex == 64 || TileMap.tiles[row + 1][column].frameIndex == 68 || TileMap.tiles[row + 1][column].frameIndex == 69 || TileMap.tiles[row + 1][column].frameIndex == 63))
    {
      y = (row + 1) * Tile.tileSize - frameSize;
      fixedY = y << 10;
      if (y - fallStartY >= Tile.tileSize * 4)
        die();
      airborne = false;
    }
    // Reaching the bottom edge of the map kills.
    if (y + frameSize >= TileMap.mapSize)
    {
      die();
      airborne = false;
    }
    // Row is clamped to 1–15 so row−1 stays a valid index for callers.
    row = nextRow;
    if (row > 15)
      row = 15;
    else if (row <= 0)
      row = 1;
  }// } End applyGravity()


// { Update
  public final void update()
  {
    y = fixedY >> 10;
    x = fixedX >> 10;
    // Column uses the sprite's horizontal centre and row uses the feet, then both are clamped; row
    // is kept at 1 or more so row−1 lookups stay in bounds.
    column = 255 & (x + frameSize / 2) / Tile.tileSize;
    row = 255 & (y + frameSize) / Tile.tileSize;
    if (column > 15)
      column = 15;
    else if (column < 0)
      column = 0;
    if (row > 15)
      row = 15;
    else if (row <= 0)
      row = 1;
    int i;
    if (Enemy.missiles != null && state < 8)
    {
      for (i = Enemy.missiles.length - 1; i >= 0; --i)
      {
        // A live missile kills the hero when its whole box lies inside the hero's frame; missiles
        // below state 2 are moved to state 2.
        if (Enemy.missiles[i].active && x <= Enemy.missiles[i].posX && x + frameSize >= Enemy.missiles[i].posX + Missile.missileSize && y <= Enemy.missiles[i].posY && y + frameSize >= Enemy.missiles[i].posY + Missile.imageHeight)
        {
          if (Enemy.missiles[i].state < 2)
            Enemy.missiles[i].state = 2;
          die();
        }
      }
    }
    // Gravity applies while airborne, or when not climbing and the feet are below the top of their
    // row; a climber falls only after leaving climbable tiles, and other cases fall over tiles 0,
    // 1, 65, 66 and 70.
    if (y + frameSize > row * Tile.tileSize && (state < 6 || state >= 8) || airborne)
      applyGravity();
    else if (state >= 6 && state < 8)
    {
      if (TileMap.tiles[row][column].frameIndex != 65 && TileMap.tiles[row][column].frameIndex != 63 && (TileMap.tiles[row - 1][column].frameIndex != 65 && TileMap.tiles[row - 1][column].frameIndex != 63 || TileMap.tiles[row][column].frameIndex == 64 || TileMap.tiles[row][column].frameIndex == 69 || TileMap.tiles[row][column].frameIndex == 68 || TileMap.tiles[row][column].frameIndex == 63))
      {
        state = 0;
        if (y + frameSize > row * Tile.tileSize || TileMap.tiles[row][column].frameIndex != 64 && TileMap.tiles[row][column].frameIndex != 69 && TileMap.tiles[row][column].frameIndex != 68 && TileMap.tiles[row][column].frameIndex != 63)
          applyGravity();
      }
    }
    else if (TileMap.tiles[row][column].frameIndex == 0 || TileMap.tiles[row][column].frameIndex == 66 || TileMap.tiles[row][column].frameIndex == 70 || TileMap.tiles[row][column].frameIndex == 1 || TileMap.tiles[row][column].frameIndex == 65)
      applyGravity();
    // A visible tile in the cell above the feet row kills the hero.
    if (row > 0 && TileMap.tiles[row - 1][column].visible)
      die();
    for (i = Game.bombs.length - 1; i >= 0; --i)
    {
      // Type 0 bombs lying in the same row within a quarter frame of the hero's centre are
      // collected: flagged flying and counted in pickups.
      if (Game.bombs[i].type == 0 && Game.bombs[i].row == row && Math.abs(Game.bombs[i].screenX + (BombSprite.spriteSize >> 1) - (x + (frameSize >> 1))) < frameSize >> 2 && !Game.bombs[i].armed && !Game.bombs[i].flying)
      {
        Game.bombs[i].flying = true;
        ++pickups;
      }
    }
  }// } End update()


// { Pickup
  public static boolean tryGrab()
  {
    // While climbing this reports true without grabbing anything.
    if (state >= 6)
      return true;
    if (grabbing)
      return false;
    for (int i = Game.bombs.length - 1; i >= 0; --i)
    {
      // Type 1 and above bombs can be grabbed from up to half a frame away, one at a time.
      if (Game.bombs[i].type >= 1 && row == Game.bombs[i].row && Math.abs(Game.bombs[i].screenX + (BombSprite.spriteSize >> 1) - (x + (frameSize >> 1))) < frameSize >> 1 && !Game.bombs[i].armed && !Game.bombs[i].flying)
      {
        grabbedEntity = Game.bombs[i];
        grabbedEntity.flying = true;
        grabbing = true;
        break;
      }
    }
    return grabbing;
  }// } End tryGrab()


// { Drop
  public static void dropBomb()
  {
    if (grabbing)
    {
      // frameSize<<8 is a quarter frame in fixed point, so the item lands a quarter frame below
      // the hero's top.
      grabbedEntity.y = fixedY + (frameSize << 8);
      // Facing right (states 0–2) places it one sprite width ahead; facing left leaves it at the
      // hero's x.
      if (state <= 2)
        grabbedEntity.x = x + BombSprite.spriteSize << 10;
      else
        grabbedEntity.x = fixedX;
      grabbedEntity.armed = true;
      grabbedEntity.flying = false;
      grabbedEntity = null;
      grabbing = false;
    }
    else if (state < 6)
    {
      for (int i = Game.bombs.length - 1; i >= 0; --i)
      {
        if (Game.bombs[i].type == 0 && Game.bombs[i].flying)
        {
          // Collected bombs are placed half a frame down, and half a frame ahead when facing
          // right; only the first carried one found is dropped and armed.
          Game.bombs[i].y = fixedY + (frameSize << 9);
          if (state <= 2)
            Game.bombs[i].x = fixedX + (frameSize << 9);
          else
            Game.bombs[i].x = fixedX;
          Game.bombs[i].armed = true;
          Game.bombs[i].flying = false;
          --pickups;
          break;
        }
      }
    }
  }// } End dropBomb()


// { Set
  public static void setBomb()
  {
    // Places a grabbed item without arming it, and only when not climbing or dying.
    if (state < 6)
    {
      if (grabbing)
      {
        grabbedEntity.y = fixedY + (frameSize << 8);
        if (state <= 2)
          grabbedEntity.x = x + BombSprite.spriteSize << 10;
        else
          grabbedEntity.x = fixedX;
        grabbedEntity.flying = false;
        grabbedEntity = null;
        grabbing = false;
      }
    }
  }// } End setBomb()


// { Die
  public final void die()
  {
    // The guard stops repeated hits from restarting the death sequence once it is running.
    if (GameScreen.gameOver && state >= 8)
      return;
    if (row != (255 & (y + frameSize) / Tile.tileSize))
      row = 255 & (y + frameSize) / Tile.tileSize;
    if (row > 15)
      row = 15;
    else if (row < 0)
      row = 0;
    GameScreen.gameOver = true;
    // Any left-facing, climbing or dying state uses the 11–13 sequence, right-facing uses 8–10.
    if (state >= 3)
      state = 11;
    else
      state = 8;
    // A grabbed item is released through dropBomb, so it is also armed.
    if (grabbedEntity != null)
      dropBomb();
  }// } End die()

}// } End Hero.java
