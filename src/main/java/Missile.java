import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One pooled shot. state -1 is just launched and not yet drawn. States 0 and 1 are flight left and
 * right, and states 2 to 5 are explosion frames.
 */
public final class Missile{

   	static Image[] missileImages;

 	/** the height of the flight images */
   	public static int imageHeight;
 	/** the size of the missile images */
   	public static int missileSize;

   	/** a boolean that determines if the missile is launched */
   	public boolean active = false;
   	/** a value that changes based on the status of the missile and is used to trigger varying events and animations */
    public int state = 0;
   	/** a coordinate on the X axis shifted for better accuracy */
   	public int xFixed;
   	/** a coordinate on the Y axis shifted for better accuracy */
   	public int yFixed;
 	/** a coordinate on the X axis */
   	public int posX;
 	/** a coordinate on the Y axis */
   	public int posY;
   	/** the direction of the missile */
   	public int direction = 0;

 	/** added to the launch time before explosion frames may advance */
   	public static int launchDelay = 0;
   	/** explosion frames advance once this time is reached */
   	public static int readyTime = 0;
   	/** the speed that the missile travels */
   	public static int speed;

 	/** the level grid row the missile flies in */
   	public int column;
 	/** the level grid column of the missile's left edge */
   	public int row;
 	/** the level grid column of the missile's right edge */
   	public int endColumn;

   public static void loadImages(){
   		if (missileImages != null) {
   			return;
   		}
   		try{
   			missileImages = new Image[6];

   			byte inx2;
   			for (byte inx = 0; inx< missileImages.length; inx++){
   				inx2 = inx;

   				// flight images
   				if (inx < 2) {
   					// Images 0 and 1 are the flight frames at missileSize.
   					missileImages[inx2] = Image.createImage("/Enemy/missile" + inx + "_" + missileSize + ".png");
   				}else {
   					// explosion images at double size
   					missileImages[inx2] = Image.createImage("/Enemy/missile" + inx + "_" + (Missile.missileSize<<1) + ".png");
   				}

   			}

   		}
   		catch(Exception e)
   		{
   			Game.showError(e.toString());
   		}

   		// Runs even after a load failure, when missileImages[0] may be null.
   		imageHeight = missileImages[0].getHeight();
   	}

   /**
   	*   launch missile starting at (x,y)
   */
   public final void launch(int xPixel,int yPixel)
   {
   		this.active = true;
   		this.state = -1;
   		// readyTime is static, so every launch resets the explosion timing for all missiles.
   		readyTime = GameScreen.frameStartMillis + launchDelay;

   		if (direction == 0) {
   			// Direction 0 starts missileSize/4 outside the enemy's left edge. Otherwise the
   			// missile overlaps the right edge by the same amount.
   			this.posX = xPixel - (Missile.missileSize >> 2);
   		} else{
   			this.posX = xPixel + Enemy.size - Missile.missileSize + (Missile.missileSize >> 2);
   		}
   		// Example: missileSize 32 puts the missile 17 pixels below the enemy's top.
   		this.posY = yPixel + (17 * Missile.missileSize / 32);
   		this.yFixed = this.posY <<10;
   		this.xFixed = this.posX << 10;
   		this.column = (this.posY + (missileSize >> 2)) / Tile.tileSize;
   }

   /**
   	*   Update the state of the missile.
   */
   public final void update()
   {
   		byte block1 = -1;
   		byte block2 = -1;
   		byte itemBlock = -1;

   		if (!this.active) {
   			return;
   		}

   		//If i am exploding
   		if (this.state > 1) {
   			//If I have reached the end of the explosion...kill it.
   			if (this.state +1 > missileImages.length)
   				{
   					this.active = false;
   					return;
   				}
   			//else, make me explode.
   			else
   				{
   					if (readyTime <= GameScreen.frameStartMillis) {
   						this.state = this.state + 1;
   					}
   				}
   		}
   		//If I am currently flying...
   		else
   			{
   				this.posX = this.xFixed >> 10;
   				this.posY = this.yFixed >> 10;
   				this.row = this.posX / Tile.tileSize;
   				this.endColumn = (this.posX + missileSize) / Tile.tileSize;

   				//If missile is going left
   				if (this.direction == 0) {
   					if (this.endColumn >= 0 && this.endColumn <= 15) {
   						// block1 is the cell at the leading edge and is checked first; block2 is
   						// the trailing edge.
   						block1 = Game.levelGrid[this.column][this.endColumn];
   					}
   					if (this.row >= 0 && this.row <= 15) {
   						block2 = Game.levelGrid[this.column][this.row];
   					}


   				}
   				//Missile goes right
   				else
   					{
   						if (this.row >= 0 && this.row <= 15) {
   							block1 = Game.levelGrid[this.column][this.row];
   						}
   						if (this.endColumn >= 0 && this.endColumn <= 15) {
   							block2 = Game.levelGrid[this.column][this.endColumn];
   						}
   					}

 				//Collision with a block
 				if (block1 != -1)
 				{
					if (Game.blocks[block1].row < 15) {
						itemBlock = Game.levelGrid[Game.blocks[block1].row][Game.blocks[block1].column];
					}
					//Damage the block resting below as well
					if (itemBlock != -1) {
						// A hit does 2 damage, which breaks types 0 and 1 (health 1 and 2). Type 2
						// survives with 125.
						Game.blocks[itemBlock].damage(2);
					}
					Game.blocks[block1].damage(2);
					//Explode
					this.state = 2;
					return;

				}
				else
				{
					if (block2 != -1) {
						if (Game.blocks[block2].row < 15) {
							itemBlock = Game.levelGrid[Game.blocks[block2].row][Game.blocks[block2].column];
						}
						//Damage the block resting below as well
						if (itemBlock != -1) {
							Game.blocks[itemBlock].damage(2);
						}
						Game.blocks[block2].damage(2);
						//Explode
						this.state = 2;
						return;
					}
				}
 				//If I collide with the power cell
 				if (Game.powerCell.visible &&
 						this.posX < Game.powerCell.posX +	EnemyBase.cellWidth &&
 						this.posX + missileSize > Game.powerCell.posX &&
 						this.posY + imageHeight > Game.powerCell.posY &&
 						this.posY < Game.powerCell.posY + EnemyBase.size)
 				{
 						// The explosion is moved onto the power cell's x before it is drawn.
 						this.xFixed = Game.powerCell.posX << 10;
 						Game.powerCell.explode();
 						Game.powerCell.deactivate();
 						this.state = 2;
 				}

 				if (this.direction == 0) {
  					for (int inx = Game.bases.length - 1; inx >= 0; inx--)
 						{
  						// Unlike the sprite loop, this loop does not stop at the first hit, so one
  						// missile can down several bases.
  						if ( Game.bases[inx].visible &&
  								this.posX < Game.bases[inx].posX +
  											EnemyBase.baseOffsetX +
  											(EnemyBase.baseOffsetX>>1) &&
  								this.posX >	Game.bases[inx].posX +
  											(EnemyBase.baseOffsetX>>1) &&
  								this.posY + imageHeight > Game.bases[inx].posY &&
  								this.posY < Game.bases[inx].posY + EnemyBase.size)
  						{
  							this.xFixed = Game.bases[inx].posX + EnemyBase.baseOffsetX << 10;
  							Game.bases[inx].explode();
  							Game.bases[inx].deactivate();
  							this.state = 2;
  						}
  					}
  					//If the missile collides with a sprite.
  					for (int inx = Game.enemies.length - 1; inx >= 0; inx--)
 						{
  						if ( Game.enemies[inx] != null &&
  								 !Game.enemies[inx].dying &&
  								 this.posX < Game.enemies[inx].pixelX + Enemy.size &&
  								 this.posX > Game.enemies[inx].pixelX &&
  								 this.posY + imageHeight > Game.enemies[inx].pixelY &&
  								 this.posY < Game.enemies[inx].pixelY + Enemy.size)
  						{
  							Game.enemies[inx].die();

  							this.state = 2;
  							break;
  						}
  					}
  				}
  				else
  				{
  					for (int inx = Game.bases.length - 1; inx >= 0; inx--)
 						{
  						if (Game.bases[inx].visible &&
  								(this.posX +
  										missileSize <
  										Game.bases[inx].posX +
  										EnemyBase.baseOffsetX +
  										(EnemyBase.baseOffsetX>>1)) &&
  								(this.posX + missileSize >
  										Game.bases[inx].posX +
  										(EnemyBase.baseOffsetX>>1)) &&
  								this.posY + imageHeight > Game.bases[inx].posY &&
  								this.posY < Game.bases[inx].posY + EnemyBase.size)
  						{
  							this.xFixed = Game.bases[inx].posX + EnemyBase.baseOffsetX << 10;
  							Game.bases[inx].explode();
  							Game.bases[inx].deactivate();
  							this.state = 2;
  						}
  					}
  					//If the missile collides with a sprite

  					for (int inx = Game.enemies.length - 1; inx >= 0; inx--)
 						{
  						if ( 	Game.enemies[inx] != null &&
  								!Game.enemies[inx].dying &&
  								this.posX +
  										missileSize <
  										Game.enemies[inx].pixelX +
  										Enemy.size &&
  								this.posX +
  										missileSize >
  										(Game.enemies[inx].pixelX) &&
  								(this.posY + imageHeight) >
  										Game.enemies[inx].pixelY &&
  								this.posY <
  										(Game.enemies[inx].pixelY+Enemy.size))
  						{
  							Game.enemies[inx].die();

  							this.state = 2;
  							break;
  						}
  					}
  				}

  	 			//If I have not collided with anything, I keep
 				//flying in my direction until I leave the map.
 				if (this.state == 2) {
 					return;//Explode
 				}

 				else {
 					//If missile is going left
 					if (this.direction == 0) {
 						// Setting the flight state from direction here also turns a fresh launch
 						// (-1) into a drawable state.
 						this.state = 0;
 						this.xFixed -= GameScreen.frameDelta * speed;

 					} else {
 						this.state = 1;
 						this.xFixed += GameScreen.frameDelta * speed;
 					}

	 				// Uses the position from before this frame's move, so the missile goes off one
	 				// frame after leaving the map.
	 				if (this.posX + missileSize < 0 || this.posX > TileMap.mapSize) {
 					active = false;

 				}
 			}
 		}
   }

      /**
      	*   Draw the missile.
      */
       public final void draw(Graphics g){

       	// Any missile still flying while a level loads is dropped.
       	if(GameScreen.loading){
       		this.active = false;
       	}

       	this.posX = this.xFixed >> 10;
       	this.posY = this.yFixed >> 10;

   		if (
   				this.active &&
   				this.state > -1 &&
   				this.state < missileImages.length)
   		{
   			if (this.state <= 1) {
   				g.drawImage(missileImages[this.state], TileMap.viewX + this.posX, TileMap.viewY + this.posY, Graphics.TOP | Graphics.LEFT);
   			}
   			else
   			{
   				// Explosion images are double size, so they are shifted left by missileSize/2 and
   				// up by missileSize.
   				g.drawImage(missileImages[this.state], TileMap.viewX + this.posX - (missileSize >> 1), TileMap.viewY + this.posY - missileSize, Graphics.TOP | Graphics.LEFT);
   			}
   		}

   }

   }
