/*
 * Drives one walking creature on a 16-column tile grid, with state holding one of the DIE_* codes.
 * Each update() first tests contact with Hero, calling Game.hero.die() on a hit, and in MODE_BK
 * checks whether the hero is in sight. It then reverses the creature when a barricade block
 * overlaps the next column. After that, state picks the work: DIE_IN_DIG animates and later
 * restores a neighbouring tile, DIE_IN_FALL counts down on Game.powerCell, and DIE_IN_HOLE or
 * DIE_IN_BLOCK choose a direction once per tile before move() advances fixedX or fixedY. Timers
 * are second marks compared with GameScreen.secondsCounter, and -1 means no timer is set.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class Creature {
   /**
    * Grid cell indices used to index TileMap.tiles and Game.levelGrid; this class reads them but
    * never updates them.
    */
   public int row, column;
   public boolean active = false;
   /**
    * Position that move() changes; this class never derives the grid or pixel fields from it.
    */
   public int fixedX;
   public int fixedY;
   public int pixelX;
   public int pixelY;
   public int direction = 0;
   /**
    * Shared by every creature; move() multiplies it by GameScreen.frameDelta, so the step per call
    * scales with frame time.
    */
   public static int speed;
   public int mode = 0;
   /**
    * Second mark at which a DIE_IN_DIG or DIE_IN_FALL period ends; -1 means no countdown is
    * running.
    */
   protected int timer = -1;
   /**
    * These codes serve both as values of state and as tile frameIndex values compared against
    * TileMap.tiles.
    */
   public static final int DIE_IN_BLOCK = 69;
   public static final int DIE_IN_FALL = 68;
   public static final int DIE_IN_DIG = 64;
   public static final int DIE_IN_BOMB = 63;
   public static final int DIE_IN_BK = 67;
   public static final int DIE_IN_HOLE = 66;
   public static final int DIE_GOLD = 65;
   public byte state = 66;
   /**
    * Cell where the last direction decision was made. update() decides again only after the
    * creature leaves it, and stepping lastColumn up or down makes the same cell eligible again.
    */
   int lastColumn;
   int lastRow;
   /**
    * Candidate directions gathered during one decision, filled from index 0.
    */
   byte[] moveQueue = {-1,-1,-1,-1};
   /**
    * Created by the first constructed creature, seeded with the current time, and shared by all
    * creatures afterwards.
    */
   private static Random random;
   public static final int MODE_BK = 1;
   public static final int LEFT = 0;
   public static final int UP = 1;
   public static final int RIGHT = 2;
   public static final int DOWN = 3;
 
   Creature()
   {
      if (random == null) random = new Random(System.currentTimeMillis());
   }

  
   /**
    * Returns the creature to DIE_IN_HOLE facing LEFT. timer becomes 0 rather than -1, and a later
    * update in DIE_IN_HOLE clears it back to -1.
    */
   public final void reset()
   {
     timer = 0;
     state = DIE_IN_HOLE;
     direction = LEFT;
     lastColumn = 0;
     lastRow = 0;
   }

   
   /**
    * Order matters here: the contact and block checks run in every state, DIE_IN_BK then stops all
    * movement, and the timed states return before the direction logic.
    */
   public final void update()
   {
      // Vertical midpoint; a block counts as overlapping only if it reaches below this line and
      // starts above the creature's bottom edge.
      int centreY = (pixelY + (Enemy.size>>1));
      switch(mode)
      {
        case MODE_BK:
          // This applies only in MODE_BK. The hero must be within one tile of pixelY and at most 8
          // tiles ahead in the facing direction.
          if (state == DIE_IN_HOLE && Hero.state<8) {
            if (Math.abs(this.pixelY - Hero.y - (Hero.frameSize>>2))<=Tile.tileSize)
              if ( (direction == LEFT && this.pixelX > Hero.x && (this.pixelX - Hero.x)<=(Tile.tileSize*8)) ||
                  (direction == RIGHT && this.pixelX < Hero.x && (Hero.x - this.pixelX)<=(Tile.tileSize*8)) )
              {
                // From now on update() returns before moving, until the block check below replaces
                // the state with DIE_GOLD.
                state = DIE_IN_BK;
              }
         }
        break;
        
      }
      // Contact needs the hero on this row, or a DIE_GOLD tile in this column on his row with
      // pixelY within three quarters of his frame. He must also be in this column or the next one
      // ahead, with his centre within half a frame of a point a quarter (left) or three quarters
      // (right) into the creature, and Hero.state must be below 8.
      if (((row == Hero.row) || (TileMap.tiles[Hero.row][column].frameIndex == DIE_GOLD && 
        Math.abs(this.pixelY - Hero.y)<(Hero.frameSize - (Hero.frameSize>>2)))) &&
       (direction == LEFT ? (((column-1) == Hero.column) || (column==Hero.column)) &&
       Math.abs(Hero.x + (Hero.frameSize>>1) - (this.pixelX + (Enemy.size>>2))) <= (Hero.frameSize>>1)
          && Hero.state<8
        :
       (((column+1) == Hero.column) || (column==Hero.column)) &&
        Math.abs(Hero.x + (Hero.frameSize>>1) - (this.pixelX + (Enemy.size>>1) + (Enemy.size>>2))) <= (Hero.frameSize>>1) && Hero.state<8 ) )
       Game.hero.die();
       
      
      if (Game.blocks!=null && row > 0)
      {
        byte rightIndex = -1;
        byte leftIndex = -1;
        int lineToCheck;
        int posToCheck;
        // The probed column is the one ahead. posToCheck is the leading point, and it must lie
        // within half a block of that column's left edge.
        if (direction == LEFT)
        {
          lineToCheck = column-1;
          posToCheck = this.pixelX;
        } else
        {
          lineToCheck = column+1;
          posToCheck = this.pixelX + (Enemy.size>>1);
        }
        // The creature's bottom edge (pixelY + size) sits exactly on the row line, so blocks are
        // looked up in the two rows above. Otherwise it straddles rows row-1 and row.
        if ((pixelY + Enemy.size) == (Tile.tileSize * row))
        {
          if (lineToCheck > -1 && lineToCheck < 16 && Math.abs(posToCheck - (Tile.tileSize * lineToCheck)) < (Barricade.blockSize>>1))
          {
            if (row > 1)
              leftIndex = Game.levelGrid[row-2][lineToCheck];
            rightIndex = Game.levelGrid[row-1][lineToCheck];
          } 
        } else
        {
          if (lineToCheck > -1 && lineToCheck < 16 && Math.abs(posToCheck - (Tile.tileSize * lineToCheck)) < (Barricade.blockSize>>1))
          {
             rightIndex = Game.levelGrid[row-1][lineToCheck];
             leftIndex = Game.levelGrid[row][lineToCheck];
          }
        }
        // A hit needs the block's top above the creature's bottom and the block's bottom below
        // centreY. E.g. pixelY 100 and size 16 give centreY 108 and bottom 116; a block at posY
        // 104 with blockSize 16 hits, since 104<116 and 120>108.
        if (
            (rightIndex != -1 && ((Game.blocks[rightIndex].posY < (pixelY + Enemy.size)) && (Game.blocks[rightIndex].posY + Barricade.blockSize) > centreY)) ||
              (leftIndex != -1 && ((Game.blocks[leftIndex].posY < (pixelY + Enemy.size)) && (Game.blocks[leftIndex].posY + Barricade.blockSize) > centreY))
           )
        {
          // A digging creature that runs into a block hides the visible tile at that column, draws
          // its altImage, then redraws the block on top.
          if (state == DIE_IN_DIG && lineToCheck > -1 && lineToCheck < 16 && TileMap.tiles[row][lineToCheck].visible) { //restore the hole
            TileMap.tiles[row][lineToCheck].visible = false;
            TileMap.bufferGraphics.drawImage(TileMap.tiles[row][lineToCheck].altImage, Tile.tileSize * lineToCheck, Tile.tileSize * row, Graphics.LEFT | Graphics.TOP);
            if (Game.blocks!=null)
            {
              byte index = Game.levelGrid[row][lineToCheck];
              if (index != -1)
                Barricade.renderer.drawTileImage(Barricade.barricadeImage, Game.blocks[index].posX-Barricade.blockSize*Game.blocks[index].type, Game.blocks[index].posY,
                                             Barricade.blockSize, Game.blocks[index].posX);
            } 
          }
          // DIE_GOLD lasts only this update: it skips the DIG and FALL branches and gets no
          // direction decision, and after move() it turns back into DIE_IN_HOLE.
          state = DIE_GOLD;
          direction = direction == LEFT ? RIGHT : LEFT;
        }
      }
      if (state == DIE_IN_BK) return;
      if (state == DIE_IN_DIG) {
       if (timer==-1) {
         // Deadline seven seconds ahead, wrapped into 0..59; e.g. secondsCounter 56 gives 63,
         // stored as 3.
         timer = GameScreen.secondsCounter+7;
         if (timer>59) timer-=60;
       }
       // The left neighbour is used when it is visible; otherwise the right neighbour is animated
       // if column+1 is inside the 16 columns.
       if (((column - 1) >= 0) && TileMap.tiles[row][column - 1].visible)
        {
          // Bit 1 of frameStartMillis switches between image and altImage, so the tile flickers as
          // the millisecond clock advances.
          if ((GameScreen.frameStartMillis & 2) == 0)
          TileMap.bufferGraphics.drawImage(TileMap.tiles[row][column - 1].image, Tile.tileSize * (column-1), Tile.tileSize * row, Graphics.LEFT | Graphics.TOP);
          else
          TileMap.bufferGraphics.drawImage(TileMap.tiles[row][column - 1].altImage,  Tile.tileSize *(column-1), Tile.tileSize * row, Graphics.LEFT | Graphics.TOP);
          // Equality with the wrapped mark ends the dig: the tile is restored, the creature walks
          // again, and timer is cleared for the next countdown.
          if (timer==GameScreen.secondsCounter) {
            TileMap.restoreTile(row, column-1);
            state = DIE_IN_HOLE;
            timer=-1;
          }
          
          // Redraws any block in that cell after the tile so the block stays visible above the
          // flicker.
          if (Game.blocks!=null)
        {
          byte index;
          if ( (index = Game.levelGrid[row][column-1]) != -1)
            Barricade.renderer.drawTileImage(Barricade.barricadeImage, Game.blocks[index].posX-Barricade.blockSize*Game.blocks[index].type, Game.blocks[index].posY,
                    Barricade.blockSize, Game.blocks[index].posX);
        } 
         return;
        }
        else
          if ((column + 1) < 16)
          {
            if((GameScreen.frameStartMillis & 2) == 0)
            TileMap.bufferGraphics.drawImage(TileMap.tiles[row][column + 1].image, Tile.tileSize * (column+1), Tile.tileSize * row, Graphics.LEFT | Graphics.TOP);
            else
              TileMap.bufferGraphics.drawImage(TileMap.tiles[row][column + 1].altImage,  Tile.tileSize *(column+1), Tile.tileSize * row, Graphics.LEFT | Graphics.TOP);
            
            if (timer==GameScreen.secondsCounter) {
              TileMap.restoreTile(row, column+1);
              state = DIE_IN_HOLE;
              timer=-1;
            }
         if (Game.blocks!=null)
        {
          byte index;
          if ( (index = Game.levelGrid[row][column+1]) != -1)
            Barricade.renderer.drawTileImage(Barricade.barricadeImage, Game.blocks[index].posX-Barricade.blockSize*Game.blocks[index].type, Game.blocks[index].posY,
                 Barricade.blockSize, Game.blocks[index].posX);
        } 
            
         return;
       }
       // Returns even when neither neighbour is drawn, so a digging creature never moves.
       return;
      } else
      if (state == DIE_IN_FALL)
      {
        // If the power cell is no longer visible, the fall ends at once with no countdown.
        if (!Game.powerCell.visible) {
        state = DIE_IN_HOLE;
        return;
        }
        if (timer==-1)
        {
          // Five-second countdown, wrapped the same way as the dig timer.
          timer = GameScreen.secondsCounter+5;
          if (timer>59)
            timer-=60;
        } else
        {
          // While Explosion.timer is still ahead of frameStartMillis, powerCell.hidden flips on
          // every update.
          if (Explosion.timer>GameScreen.frameStartMillis) Game.powerCell.hidden = !Game.powerCell.hidden;
        }
        if (timer==GameScreen.secondsCounter) {
          // On expiry the power cell is deactivated and the creature returns to walking.
          Game.powerCell.deactivate();
          state = DIE_IN_HOLE;
          timer=-1;
        }
        return;
      } else
        if (timer!=-1) {
          // Clears any timer left from reset() or an ended state, so the next timed state starts a
          // fresh countdown.
          timer=-1;
        }
      if (state == DIE_IN_HOLE || state == DIE_IN_BLOCK)
      {
        boolean changed = false;
        // pixelX past mapSize is folded back by one map width before comparing with tile centres.
        int pos = (this.pixelX<=TileMap.mapSize?this.pixelX:this.pixelX-TileMap.mapSize);
        // While the horizontal centre is outside 0..mapSize, the creature only moves and makes no
        // decision until it re-enters the map.
        if (((this.pixelX + (Enemy.size>>1))>TileMap.mapSize) ||
          (this.pixelX + (Enemy.size>>1))<0)
        {
           move();
           return;
        }
        // decide on a new direction only once per tile, when the creature has passed the tile's middle
        if (lastColumn != column || lastRow !=row)
        {
          if (direction == LEFT) changed = ((pos + (Enemy.size>>1))<(Tile.tileSize * column + (Tile.tileSize>>1)));
          else if (direction == RIGHT) changed = ((pos + (Enemy.size>>1))>(Tile.tileSize*column + (Tile.tileSize>>1)));
          // A decision also needs the bottom edge exactly on the row line, so a creature between
          // rows never turns.
          changed = (changed && ((pixelY+Enemy.size) == (Tile.tileSize * row)));
        }
        // Cleared on every update so stale entries from an earlier decision can't be picked.
        for (byte j=0; j<moveQueue.length; j++)
          moveQueue[j] = -1;
        byte enumMoves = 0;
        byte barrierIndex;
        if ( changed && (state == DIE_IN_HOLE || state == DIE_IN_BLOCK) )
        {
          lastColumn = column;
          lastRow = row;
          int rindex;
          if (direction != RIGHT) { //check on left
            // &15 wraps column -1 to 15, so the left probe from column 0 looks at the last column.
            rindex = (column-1) & 15;
            int distance = Math.abs(Game.powerCell.column - rindex);
            barrierIndex = Game.levelGrid[row][rindex];
            // distance<=0 means the power cell sits in the probed column. It must also be within a
            // quarter tile of the creature's left edge, on this row or the one below, and visible.
            if (distance <=0 && ((this.pixelX - (Game.powerCell.posX + EnemyBase.cellWidth))<=(Tile.tileSize>>2)) && ((Game.powerCell.row - row) == 1 || (Game.powerCell.row - row) == 0) && Game.powerCell.visible) {
              state = DIE_IN_FALL;
              return;
            }
            // A DIE_IN_BLOCK tile above the probed cell turns the creature right, and the
            // right-hand check below then runs in the same update.
            if ((row-1)>-1 && TileMap.tiles[row - 1][rindex].frameIndex == DIE_IN_BLOCK)
            {
              direction = RIGHT;

            }
            else if (TileMap.tiles[row][rindex].frameIndex == DIE_IN_DIG ||
                    TileMap.tiles[row][rindex].frameIndex == DIE_IN_FALL ||
                TileMap.tiles[row][rindex].frameIndex == DIE_IN_BLOCK ||
                        TileMap.tiles[row][rindex].frameIndex == DIE_IN_BOMB
            )
            {
              // Any of these four tile codes makes LEFT a candidate.
              moveQueue[0] = LEFT;
              enumMoves++;
            }
            else if ((TileMap.tiles[row][rindex].frameIndex == DIE_IN_HOLE || TileMap.tiles[row][rindex].frameIndex == 70) && !TileMap.tiles[row][rindex].visible) {
              // An invisible tile coded DIE_IN_HOLE or 70 starts digging: the tile is made visible
              // and update() returns before move().
              state = DIE_IN_DIG;
              TileMap.tiles[row][rindex].visible = true;
              return;
            }
            else if (!TileMap.tiles[row][rindex].visible) {
              // A stationary block in the probed cell also makes LEFT a candidate.
              if (barrierIndex != -1 && !Game.blocks[barrierIndex].moving) {
                moveQueue[enumMoves++] = LEFT;
              }
              else if ((TileMap.tiles[row][rindex].frameIndex == 0 || TileMap.tiles[row][rindex].frameIndex == DIE_GOLD ||
                      TileMap.tiles[row][rindex].frameIndex == 1) && (TileMap.tiles[row][column].frameIndex == DIE_IN_DIG ||
                      TileMap.tiles[row][column].frameIndex == DIE_IN_FALL || TileMap.tiles[row][column].frameIndex== DIE_IN_BLOCK || TileMap.tiles[row][column].frameIndex == DIE_IN_BOMB))
              {
                direction = RIGHT;
                // Lowering lastColumn makes it differ from column, so the next update may decide
                // again from this cell in the new direction.
                lastColumn--;
              }
            }
            else {
              direction = RIGHT;
              lastColumn--;
            }
          }
          if (direction != LEFT) { //check on right
            // &255 leaves columns 0..254 unchanged, and anything above 15 is clamped to 15, so
            // unlike the left probe this one never wraps.
            if ((rindex = (column+1) & 255)>15)
              rindex = 15;
            barrierIndex = Game.levelGrid[row][rindex];
            int distance = Math.abs(Game.powerCell.column - rindex);
            // The right probe also accepts the power cell one column beyond rindex (distance up to
            // 1), measured from the creature's right edge to the cell's posX.
            if (distance<=1 && ((Game.powerCell.posX-(this.pixelX+Enemy.size))<=(Tile.tileSize>>2)) && ((Game.powerCell.row - row) == 1 || (Game.powerCell.row - row) == 0) && Game.powerCell.visible) {
              state = DIE_IN_FALL;
              return;
            }
            if ((row-1)>-1 &&TileMap.tiles[row - 1][rindex].frameIndex == DIE_IN_BLOCK)
            {
              direction = LEFT;
            }
            else if (TileMap.tiles[row][rindex].frameIndex == DIE_IN_DIG ||
                    TileMap.tiles[row][rindex].frameIndex == DIE_IN_FALL ||
                TileMap.tiles[row][rindex].frameIndex == DIE_IN_BLOCK ||
                        TileMap.tiles[row][rindex].frameIndex == DIE_IN_BOMB) {
              // Written at moveQueue[enumMoves], so it goes after a LEFT candidate when the left
              // check added one.
              moveQueue[enumMoves] = RIGHT;
              enumMoves++;
            }
            else if ((TileMap.tiles[row][rindex].frameIndex == DIE_IN_HOLE || TileMap.tiles[row][rindex].frameIndex == 70) && !TileMap.tiles[row][rindex].visible) {
              state = DIE_IN_DIG;
              TileMap.tiles[row][rindex].visible = true;
              return;
            } else if (!TileMap.tiles[row][rindex].visible) {
              if (barrierIndex != -1 && !Game.blocks[barrierIndex].moving)
                moveQueue[enumMoves++] = RIGHT;
              else if ((TileMap.tiles[row][rindex].frameIndex == 0 || TileMap.tiles[row][rindex].frameIndex == DIE_GOLD ||
                      TileMap.tiles[row][rindex].frameIndex == 1) && (TileMap.tiles[row][column].frameIndex == DIE_IN_DIG ||
                      TileMap.tiles[row][column].frameIndex == DIE_IN_FALL || TileMap.tiles[row][column].frameIndex== DIE_IN_BLOCK|| TileMap.tiles[row][column].frameIndex == DIE_IN_BOMB)) {
                direction = LEFT;
                lastColumn++;
              }
            }
            else {
              direction = LEFT;
              lastColumn++;
            }
          }

          // A random pick happens only with two or more candidates; with one, direction keeps its
          // current value.
          if (enumMoves>1)
          {
            
            // Each queued move gets a band 25 wide. With two moves the index falls in 0..49, and
            // anything below 25 picks moveQueue[0]; otherwise moveQueue[1] is chosen.
            int index = Math.abs(random.nextInt() % (25*enumMoves));
            if (index<25) direction = moveQueue[0];
            else
            if (index<50) direction = moveQueue[1];
            else
            if (index<75) direction = moveQueue[2];
            else direction = moveQueue[3];
          }
        }
      }
      // Runs after every decision, including a reversal, so the new direction takes effect in the
      // same update.
      move();
      if (state == DIE_GOLD) 
        state = DIE_IN_HOLE;
   }
   
   /**
    * Moves by speed*frameDelta along direction; LEFT and RIGHT change fixedX, UP and DOWN change
    * fixedY, and any other value leaves the position unchanged.
    */
   public final void move()
   { 
        switch (direction)
        {
          case LEFT:
            fixedX -= speed * GameScreen.frameDelta;
            break;
          case UP:
            fixedY -= speed * GameScreen.frameDelta;
            break;
          case RIGHT:
            fixedX += speed * GameScreen.frameDelta;
            break;
          case DOWN:
            fixedY += speed * GameScreen.frameDelta;
            break;
        }
   }
   
}
