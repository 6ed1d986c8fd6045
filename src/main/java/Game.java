/*
 * Runs the game's MIDlet lifecycle and keeps, in static fields, the world state that the other
 * game classes share: the hero, bombs, barricades, enemies, spawners, bases and power cell.
 * startApp reads the device key codes and the save record, sets sprite and tile sizes for the
 * fixed map size, shows the menu, then builds the game screen and loads the core images.
 * startLevel, advanceLevel and retryLevel range-check level before handing off to
 * GameScreen.loadLevel. reloadLevel allocates every level object from a resource, while loadLevel
 * refills objects that already exist. writeSaveData and loadSaveData keep score, level, key
 * bindings and best score in one 20-byte record.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor and startApp write static fields that these methods and other classes read, so
 * every instance shares the same game state.
 */
public class Game extends MIDlet {
  
    /**
     * Set as Barricade.renderer in the constructor; both level loaders draw each barricade's image
     * into it.
     */
    public static TileMap world;
    
    public static Hero hero;
    
    public static BulletSpawner[] spawners;
    
    public static Enemy[] enemies;
    
    public static BombSprite[] bombs;
    
    /**
     * Read after the bases, in the same cell format but with the flag false; reloadLevel creates a
     * new one, loadLevel reads into the existing one.
     */
    public static EnemyBase powerCell;
    
    public static EnemyBase[] bases;
    
    /**
     * Indexed by the values stored in levelGrid; reloadLevel leaves it null when a level has no
     * barricades.
     */
    public static Barricade[] blocks;
    
    /**
     * Maps a barricade's row minus one and its column to that barricade's index in blocks, or -1
     * for an empty cell; both loaders clear it to -1 first.
     */
    public static byte[][] levelGrid = new byte[16][16];
    
    public static Explosion[] explosions;
    
    /**
     * Set to 192 in startApp, which picks the size case there and is passed to TileMap.loadMap.
     */
    public static int mapSize;
        
    public static Display display;
    
    /**
     * The load methods accept only 1 to 10 and send any other value to their catch block; saved as
     * two bytes.
     */
    public static int level = 1;
    
    public static int score = 0;
    
    public static int levelStartScore;
    
    public static int botBonus;
    
    public static int bestScore = 0;
    
    /**
     * Set on the failure paths of startLevel and advanceLevel when score beats bestScore, cleared
     * otherwise.
     */
    public static boolean newRecord;
    
    /**
     * True until the first startApp pass finishes, so later calls to startApp only show the menu
     * again.
     */
    public static boolean firstRun;
    
    public static GameScreen gameCanvas;
    
    public static MainCanvas currentScreen;
    
    public static boolean playing;
    
    /**
     * Saved as byte 15 of the record and read back as true only when that byte is 1.
     */
    public static boolean hadError = false;
    
    public static boolean allLevelsUnlocked = false;
        
    /**
     * The map renderer is created first because Barricade.renderer must point to it before any
     * barricade is drawn, then the hero and a pool of 50 explosions.
     */
    public Game() {
        
        playing = false;
        
        firstRun = true;
        
        world = new TileMap();
        
        Barricade.renderer = world;
        
        hero = new Hero();
        
        explosions = new Explosion[50];
        
        // Fills every slot once here, so the pool holds live objects from the start.
        for (int i = 0; i < explosions.length; i++) {
            explosions[i] = new Explosion();
        }     
    }

    // Shows the main menu
    public final void showScreen() {
        // Pauses the game screen first, so it stops drawing before the menu takes the display.
        GameScreen.paused = true;
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // The old menu is marked finished before its reference is dropped, so it can stop its own
        // work; a fresh MainCanvas is built on each call.
        if (currentScreen != null) {
            currentScreen.finished = true;
            currentScreen = null;
        }
        currentScreen = new MainCanvas(this);
        display.setCurrent(currentScreen);
        GameScreen.waiting = true;
    } 
            
    // Returns the display to the game screen
    public final void returnToGame() {
        // Finishing and dropping the menu here mirrors showScreen, so only one screen stays
        // active.
        if (currentScreen  != null) {
            currentScreen.finished = true;
            currentScreen = null;
        }
        if (display == null) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(gameCanvas);
        System.gc();   
        // notify needs the canvas monitor, or IllegalMonitorStateException is thrown;
        // resumeFromWait runs inside the same block so the woken thread sees its changes.
        synchronized (gameCanvas) {
            GameScreen.resumeFromWait();            
            gameCanvas.notify();
        }        
    }
    
    // Starts the chosen level when asked by the menu system
    public final void startLevel(int levelNumber) {
        // Hero state, pickups and bonus values are reset before the load, and the new level is
        // saved before the range check, so a failed load still leaves that level saved.
        GameScreen.loading = true;                    
        GameScreen.gameOver = false;
        GameScreen.bonusRound = false;
        Hero.state = 0;
        Hero.pickups = 0x00;                    
        level = levelNumber;
        GameScreen.bonusCounter = 0;
        gameCanvas.addLoadProgress(10);
        writeSaveData();
        try {
            //check level in range
            if (level > 10 || level <=0) {
                // Any level outside 1 to 10 goes to the catch block and is handled like a load
                // failure.
                throw (new Exception());
            }
            //load the level
            GameScreen.loadLevel(false);
            playing = true;
        } catch (Exception e) {
            // hadError is set only for levels below 100; then the best score is updated and the
            // record saved again before the menu comes back.
            if (level < 100) {
                hadError = true;
            }
                              
            if (score > bestScore) {
                bestScore = score;
                newRecord = true;
            } else {
                newRecord = false;
            }
            writeSaveData();
                                                
            playing = false;
            GameScreen.loading = false;
            
            // showScreen builds a new menu, so screenState and the redraw flag are set after it,
            // on that new screen.
            showScreen();
            if (currentScreen != null) {                            
                MainCanvas.screenState = 5;
                currentScreen.redrawNeeded = true;
            }
        }
    }
        
    // Retries current level
    public static void retryLevel() {
        // Unlike startLevel and advanceLevel, nothing is saved and the hero state is kept; a
        // failure ends on the error screen, not the menu.
        GameScreen.loading = true;        
        GameScreen.bonusCounter = 0;
        gameCanvas.addLoadProgress(10);
        try {
            //check level in range
            if (level > 10 || level <=0) {
                throw (new Exception());
            }
            //load the level
            GameScreen.loadLevel(true);
        } catch (Exception e) {            
            playing = false;
            GameScreen.loading = false;
            e.printStackTrace();
            showError(e.getMessage());
        }                
    }
    
    // Increases the level, etc.
    public final void advanceLevel(GameScreen screen) {
        // level is incremented and saved before the range check, so advancing from 10 saves 11,
        // throws, records the best score and returns to the menu.
        GameScreen.loading = true;        
        GameScreen.bonusCounter = 0;
        screen.addLoadProgress(10);
        level++;
        writeSaveData();
        try {
            //check level in range
            if (level > 10 || level <=0) {
                throw (new Exception());
            }
            //load the level
            GameScreen.loadLevel(false);
        } catch (Exception e) {
            if (level < 100) {
                hadError = true;
            }
                              
            if (score > bestScore) {
                bestScore = score;
                newRecord = true;
            } else {
                newRecord = false;
            }
            writeSaveData();
                                                
            playing = false;
            GameScreen.loading = false;
            
            showScreen();
            if (currentScreen != null) {                            
                MainCanvas.screenState = 5;
                currentScreen.redrawNeeded = true;
            }
        }        
    }
    
    // Shows an error message and flags the game to quit
    public static void showError(String errorMessage) {
        // quit is set first, so the game is flagged to stop even when no display exists yet and
        // the message cannot be shown.
        GameScreen.quit = true;
        if (currentScreen  != null) { 
            currentScreen.finished = true;
            currentScreen = null;
        }
        if (display == null) {
            return;
        }            
        // MIDP's TextBox throws IllegalArgumentException when the text is longer than the 256
        // maximum size given here.
        display.setCurrent(new TextBox("ERROR", errorMessage, 256, 0));                
    }
    
    /**
     * Called on first launch and again after each pause; firstRun picks full setup or a plain
     * return to the menu.
     */
    protected void startApp() throws MIDletStateChangeException {                   
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (firstRun) {              
            // This off-screen canvas is used only to ask the device for its key codes for the game
            // actions; it is never made current.
            Canvas keyPad = new Canvas() {
                protected final void paint(Graphics g) {
                    
                }
            };
            GameScreen.deviceFireKey = keyPad.getKeyCode(Canvas.FIRE);
            GameScreen.deviceUpKey = keyPad.getKeyCode(Canvas.UP);
            GameScreen.deviceDownKey = keyPad.getKeyCode(Canvas.DOWN);
            GameScreen.deviceLeftKey = keyPad.getKeyCode(Canvas.LEFT);
            GameScreen.deviceRightKey = keyPad.getKeyCode(Canvas.RIGHT);
            // The device codes are copied as defaults before loadSaveData runs, so saved bindings
            // override them and an empty store leaves them in place.
            GameScreen.fireKey = GameScreen.deviceFireKey;
            GameScreen.upKey = GameScreen.deviceUpKey;
            GameScreen.downKey = GameScreen.deviceDownKey;
            GameScreen.leftKey = GameScreen.deviceLeftKey;
            GameScreen.rightKey = GameScreen.deviceRightKey;            

            loadSaveData();
                    
            // With mapSize fixed at 192, only that case runs. In every case the hero, enemy, base
            // and explosion sizes are twice the tile size, while bombs, missiles and barricades
            // match it.
            mapSize = 192;

            //set map size variables
            switch (mapSize) {
                case 512:
                    TileMap.mapSize = 512;
                    Tile.tileSize = 32;
    
                    Hero.frameSize = 64;
                    Enemy.size = 64;
                    BombSprite.spriteSize = 32;
                    Missile.missileSize = 32;
                    EnemyBase.size = 64;
                    EnemyBase.baseOffsetX = 32;
                    EnemyBase.cellWidth = 40;
                    EnemyBase.offsetX = (byte)(EnemyBase.cellWidth >> 1);
                    Barricade.blockSize = 32;
                    Explosion.size = 64;
                break;    
                case 256:
                    TileMap.mapSize = 256;
                    Tile.tileSize = 16;
    
                    Hero.frameSize = 32;
                    Enemy.size = 32;
                    BombSprite.spriteSize = 16;
                    Explosion.size = 32;
                    Missile.missileSize = 16;
                    EnemyBase.size = 32;
                    EnemyBase.cellWidth = 20;
                    EnemyBase.offsetX = (byte)(EnemyBase.cellWidth >> 1);
                    EnemyBase.baseOffsetX = 16;
                    Barricade.blockSize = 16;
                break;
                case 192:
                    TileMap.mapSize = 192;
                    Tile.tileSize = 12;
    
                    Hero.frameSize = 24;
                    Enemy.size = 24;
                    BombSprite.spriteSize = 12;
                    Explosion.size = 24;
                    Missile.missileSize = 12;
                    EnemyBase.size = 24;
                    EnemyBase.cellWidth = 15;
                    // 15 >> 1 = 7, since the shift drops the odd half.
                    EnemyBase.offsetX = (byte)(EnemyBase.cellWidth >> 1);
                    EnemyBase.baseOffsetX = 12;
                    Barricade.blockSize = 12;
                break;
            }
            
            // The menu is shown before the game screen is built and images are loaded.
            showScreen();
            try {
                gameCanvas = new GameScreen(this);
                // A false return is turned into an exception so both failure paths reach
                // showError; firstRun is cleared either way.
                if (!initResources()) {
                    throw (new Exception());
                }    
            } catch (Exception e) {                
                showError(e.getMessage());
            }
            firstRun = false;                    
        } else {
            // A later start with no game screen instance shows an error and destroys the MIDlet
            // instead of showing the menu.
            if (GameScreen.instance == null) {
                showError("bad things have happened shutting down..."); 
                destroyApp(true);
                return;        
            }                    
            showScreen();
        }
    }
    
    /**
     * References to game objects and images are dropped, garbage collection is requested, then
     * notifyDestroyed tells the platform the MIDlet has ended.
     */
    protected void destroyApp(boolean arg0) throws MIDletStateChangeException {            
        GameScreen.quit = true;
        if (currentScreen != null) {    
            currentScreen.finished = true;
            currentScreen = null;
        }                     
        gameCanvas = null;
        if (bombs != null) {
            bombs = null;
        }
        if (enemies != null) {
            for (int i=0; i < enemies.length; i++) {
                if (enemies[i] == null) break;
                // The image slot cleared is the one indexed by each sprite's mode. The loop stops at
                // the first empty sprite slot.
                if (Enemy.enemyImages[enemies[i].mode] != null) {
                    Enemy.enemyImages[enemies[i].mode] = null;
                }
                enemies[i] = null;  
            }
            if (Enemy.enemyImages != null) {
                Enemy.enemyImages = null;
            }
            // Reset to -1, the same value reloadLevel sets when it clears enemies.
            BulletSpawner.nextSpawner = -1;
        }        
        if (spawners != null) spawners = null;         
        if (powerCell != null) powerCell = null;
        if (hero != null) hero = null;
        display = null;
        playing = false;
        System.gc();      
        notifyDestroyed();                    
    }
    
    protected void pauseApp() {
        // Only flags the game to wait; the menu is shown again when startApp is next called.
        GameScreen.waiting = true;
    }

    // Loads the save data
    public final boolean loadSaveData() {
        try {                
            // The store is created if missing; an empty store returns false and keeps the current
            // values.
            RecordStore store = RecordStore.openRecordStore("TDMEDEMO", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }             
            byte[] record = new byte[20];
            // Record 1 is read into 20 bytes in the layout writeSaveData writes.
            store.getRecord(1, record, 0);
            score = readInt(record, 0);     
            level = readShort(record, 4);
            // Each key binding is one signed byte, widened back to int on assignment.
            GameScreen.dropBombKey = record[6];
            GameScreen.setBombKey = record[7];
            GameScreen.pauseKey = record[8];
            GameScreen.pickupBombKey = record[9];
            GameScreen.fireKey = record[10];
            GameScreen.upKey = record[11];
            GameScreen.downKey = record[12];
            GameScreen.leftKey = record[13];
            GameScreen.rightKey = record[14];
            hadError = (record[15] == 1);
            bestScore = readInt(record, 16);
            // A saved level of 0 becomes 1, which lies inside the 1 to 10 range the loaders
            // accept.
            if (level == 0) level++;
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, including a store error, shows the error screen and returns false.
            showError(e.getMessage());
            return false;
        }
        return true;
    }
    
    // Saves the game data
    public static boolean writeSaveData() {
        RecordStore store = null;
        try {                
            // write score, level, keys and best score
            try {
                // Deleting first means the reopened store normally starts empty and takes the
                // addRecord branch; the exception is ignored, as when no store exists yet, and if
                // the store remains, record 1 is overwritten.
                RecordStore.deleteRecordStore("TDMEDEMO");    
            }
            catch (RecordStoreException x) {}
            store = RecordStore.openRecordStore("TDMEDEMO", true);                            
            byte[] record = new byte[20];
            // Score is written big-endian in four bytes: 300, which is 0x0000012C, becomes 0, 0,
            // 1, 44; readInt reverses this.
            record[0] = (byte)(score >> 24);
            record[1] = (byte)(score >> 16);
            record[2] = (byte)(score >> 8);
            record[3] = (byte)(score);
            // Level takes two bytes, high byte first: level 10 becomes 0, 10.
            record[4] = (byte)(level >> 8);
            record[5] = (byte)(level);
            // Each key code is cast to a single byte, matching the one byte loadSaveData reads
            // back.
            record[6] = (byte)GameScreen.dropBombKey;
            record[7] = (byte)GameScreen.setBombKey;
            record[8] = (byte)GameScreen.pauseKey;
            record[9] = (byte)GameScreen.pickupBombKey;
            record[10] = (byte)GameScreen.fireKey;
            record[11] = (byte)GameScreen.upKey;
            record[12] = (byte)GameScreen.downKey;
            record[13] = (byte)GameScreen.leftKey;
            record[14] = (byte)GameScreen.rightKey;
            record[15] = (byte)(hadError ? 1 : 0);
            // The best score uses the same four-byte big-endian layout as the score, at bytes 16
            // to 19.
            record[16] = (byte)(bestScore >> 24);
            record[17] = (byte)(bestScore >> 16);
            record[18] = (byte)(bestScore >> 8);
            record[19] = (byte)(bestScore);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getMessage());
            // A failed write still closes the store it opened.
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException x) {}
        }
        return true;
    }
    
    public static short readShort(byte[] array, int pos) {
        short val;
        // Masking with 0xff keeps the byte's sign from spreading into the result: bytes 0x01, 0x2C
        // give 300.
        val = (short)((((short)(0x00ff & array[pos])) << 8) | (0x00ff & array[pos + 1]));
        return val;
    }
    
    public static int readInt(byte[] array, int pos) {
        int val;
        // Each shifted byte is masked to its own eight bits, so sign extension cannot set higher
        // bits: 0x00, 0x00, 0x01, 0x2C give 300, and four 0xFF bytes give -1.
        val = (int)((0xff000000 & (array[pos] << 24)) | (0x00ff0000 & (array[pos + 1] << 16)) |  (0x0000ff00 & (array[pos + 2] << 8))  | (0x000000ff & array[pos + 3]));
        return val;
    }
    
    // Initialises resources of core classes (Hero, etc.)
    public static boolean initResources() {
        // Stops at the first loader that returns false, leaving images already loaded in place.
        if (Hero.loadImage() == false) {
            return false;
        }
        if (BombSprite.loadImages() == false) {
            return false;
        }    
        //load enemy image
        if (enemies == null) {
            // Ten slots, the same size reloadLevel allocates; enemies[0] is created if needed only
            // so it can load the images for modes 0 and 1.
            enemies = new Enemy[10];
        }            
        if (enemies[0] == null) {
            enemies[0] = new Enemy();
        }        
        if (enemies[0].loadImages(0) == false) {
            return false;
        }
        if (enemies[0].loadImages(1) == false) {
            return false;
        }
        if (EnemyBase.loadImages() == false) {
            return false;
        }
        //load barricade image
        if (Barricade.loadImage() == false) {
            return false;
        }
        // load explosion image
        if (Explosion.loadImage() == false) {
            return false;
        }    
        return true;
    }
    
    // Loads a level
    public final boolean loadLevel(String filename, GameScreen game) {                       
        // Refills objects already allocated by reloadLevel, so the bombs, blocks, enemies,
        // spawners, bases and powerCell must match this level's counts. -1 marks a grid cell with
        // no barricade; any other value is an index into blocks.
        for (int i = levelGrid.length -1; i >= 0; i--) {
            for (int j = levelGrid[i].length -1; j >=0; j--) {
                levelGrid[i][j] = -1;
            }
        }
        DataInputStream dis;
        try {            
            dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
        } catch (Exception e) {
            // ERROR : resource could not be opened
            showError(e.toString());
            return false;   
        }
        try {                            
            // available() is taken as the whole resource size, and that many bytes are read.
            int length = dis.available();
            // available() is taken as the whole resource size, and readFully fills the array with
            // that many bytes.
            byte[] bytes = new byte[length];
            dis.readFully(bytes);            
            dis.close();            
            // The reduced length is passed to decodeTiles, while the object data below is read
            // from the front of the same array.
            length -= 257;
            TileMap.decodeTiles(bytes, length);
            game.addLoadProgress(35);              
            int pos = 0;
            // load bombs and barricades
            int numEntries = (0x00ff & bytes[pos]);                         
            pos++;     
            byte bombIndex = 0;  
            byte blockIndex = 0;                
            for (int i = 0; i < numEntries; i++) {
                if (bytes[pos + 1] >= 0) {
                    pos = bombs[bombIndex].decode(bytes, pos);                    
                    // Each new bomb is checked against every earlier one; only an exact match on
                    // both x and y moves it.
                    for (int j = 0; j < bombIndex; j++) {
                        if (bombs[bombIndex].y == bombs[j].y) {
                            if (Math.abs(bombs[bombIndex].x - bombs[j].x) == 0) {
                                // move bombs that share a position apart
                                if ((bombIndex & 1) == 1) {
                                    // Bombs on the same spot are pushed spriteSize << 8 apart,
                                    // 12 << 8 = 3072 at map size 192. Odd indexes move right and
                                    // even ones left.
                                    bombs[bombIndex].x += (BombSprite.spriteSize << 8);
                                } else {
                                    bombs[bombIndex].x -= (BombSprite.spriteSize << 8);
                                }
                            }
                        }
                    }
                    bombIndex++;
                    continue;
                }
                // load returns the next read position, as decode does, so entries are read back to
                // back.
                pos = blocks[blockIndex++].load(bytes, pos);
            }    
            //add barricades to TileMap renderer
            if (blocks != null) {
                for (byte i = 0; i < blocks.length; i++) {
                    // The draw call gets posX minus type times blockSize and posX itself: type 2
                    // with blockSize 12 passes posX minus 24. The file's rows start at 1, hence
                    // row - 1 in levelGrid, and tag holds the same index stored there.
                    world.drawTileImage(Barricade.barricadeImage, (blocks[i].posX - (blocks[i].type * Barricade.blockSize)), blocks[i].posY, Barricade.blockSize, blocks[i].posX);
                    levelGrid[blocks[i].row - 1][blocks[i].column] = i;
                    blocks[i].tag = i;
                }
            }
            game.addLoadProgress(10);  
            // readPosition returns the position after the hero data, where the enemy groups begin.
            pos = Hero.readPosition(bytes, pos);            
            game.addLoadProgress(10);                               
            // load enemies;
            int off = pos;
            int typeIndex;
            int spriteIndex;
            // Five sprite groups follow, types 0 to 4, each led by a count byte. All groups share
            // the ten slots of enemies.
            for (typeIndex = 0, spriteIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                // Each entry is loaded from off + typeIndex + 1 rather than from the returned
                // position; pos keeps only the last value load returns.
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 0);
                enemies[spriteIndex - 1].active = true;
            }
            // If a group is empty, pos has not moved past off and is set to off + 1, skipping just
            // the count byte: a count of 0 at offset 40 puts the next group's count at 41.
            pos = pos > off ? pos : off +1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 1);
                enemies[spriteIndex - 1].active = true;
            }
            pos = pos > off ? pos : off + 1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 2);
                enemies[spriteIndex - 1].active = true;
            }
            pos = pos > off ? pos : off + 1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 3);
                enemies[spriteIndex - 1].active = true;
            }
            pos = pos > off ? pos : off + 1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 4);
                enemies[spriteIndex - 1].active = true;
            }   
            game.addLoadProgress(10);     
            //set up bullet spawn points
            pos = pos > off ? pos : off + 1;
            // A zero count skips only the count byte. Otherwise the existing spawners array sets how
            // many positions are read, so it must match the file.
            if ((0x00ff & bytes[pos]) > 0) {                                    
                pos++;
                for (int item = 0; item < spawners.length; item++) {               
                    pos = spawners[item].readPosition(bytes, pos);
                    // nextSpawner is set to 0 on each pass, so it is 0 once any spawner position
                    // is read.
                    BulletSpawner.nextSpawner = 0;
                }                                                     
            } else {
                pos++;
            }
            game.addLoadProgress(5);            
            // Skips the base count byte; the existing bases array sets how many cells are read.
            pos++;
            //set up bases
            for (int base = 0; base < bases.length; base++) {         
                // readCell with true reads a base cell and returns the position of the next one.
                pos = bases[base].readCell(bytes, pos, true);
            } 
            game.addLoadProgress(5);            
            //set up the power cell
            powerCell.readCell(bytes, pos, false);
            // The power cell is read in the same cell format as bases, but with the flag false.
            powerCell.hidden = false;
            // These steps add 85 to the load progress in all, on top of the 10 the callers add
            // first.
            game.addLoadProgress(10);         
        } catch (IOException e) {
            // ERROR: problem reading bytes from DataInputStream
            showError(e.getMessage());
        }
        return true;
    }
    
    // Reloads the level from scratch...
    public final boolean reloadLevel(String filename, GameScreen game) {
        // Everything from the previous level is dropped and the map reset, then each array is
        // sized from counts in the file; loadLevel later refills these arrays in place.
        int i, j;
        //reinit level grid
        for (i = levelGrid.length -1; i >= 0; i--) {
            for (j = levelGrid[i].length -1; j >=0; j--) {
                levelGrid[i][j] = -1;
            }
        }
        //reinit barricades array
        if (blocks != null) {
            for (i = 0; i < blocks.length; i++) {
                blocks[i] = null;
            }
            blocks = null;
        }
        //reinit enemy array
        if (bombs != null) {
            i = 0;
            while (i < bombs.length) {
                bombs[i]= null;
                i++;
            }      
            bombs = null;
        }      
        if (enemies != null) {
            for (i=0; i<enemies.length; i++) {
                enemies[i] = null;
            }
            BulletSpawner.nextSpawner = -1;            
            Enemy.instanceCount = 0;
        }
        if (spawners != null) spawners = null; 
        if (powerCell != null) powerCell = null;        

        // TileMap.reset runs only when a map image exists, that is, once a level has been loaded
        // before.
        if (TileMap.mapImage != null) {    
            TileMap.reset();
        }
        try {
            // The garbage collection request is followed by a 500 ms wait on this object's monitor
            // before the new data is allocated; wait needs that monitor, hence the synchronized
            // block, and any exception is ignored.
            System.gc();
            synchronized (this) {
                wait(500);
            }
        } catch (Exception e) {}
        DataInputStream dis;
        try {            
            dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
        } catch (Exception e) {
            // ERROR : resource could not be opened
            showError(e.toString());
            return false;   
        }
        try {                            
            int length = dis.available();
            byte[] bytes = new byte[length];
            dis.readFully(bytes);            
            dis.close();            
            length -= 257;
            // Unlike loadLevel's decodeTiles, loadMap also receives Game.mapSize.
            TileMap.loadMap(bytes, length, Game.mapSize);  
            game.addLoadProgress(35);              
            int pos = 0;
            // load bombs and barricades
            int numEntries = (0x00ff & bytes[pos]);                         
            byte e = 0; // bomb count
            byte b = 0; // barricade count
            // s steps over the second byte of each two-byte entry (2, 4, 6, ...) to count bombs
            // and barricades before allocating: flag bytes 5, -1, 3 give e = 2 and b = 1. Masking
            // with 0xff turns the byte counter into an index up to 255.
            byte s = 2;
            for (i = 0; i < (0x00ff & bytes[0]); i++, s += 2) {
                if (bytes[0xff & s] < 0) {
                    b++;
                    continue;
                }
                e++;
            }                
            // bombs is always allocated, even when empty. blocks stays null when there are no
            // barricades.
            bombs = new BombSprite[e];
            if (b > 0) {
                blocks = new Barricade[b];
            }
            pos++;                 
            byte bombIndex = 0;  
            byte blockIndex = 0;                
            for (i = 0; i < numEntries; i++) {
                if (bytes[pos + 1] >= 0) {
                    // Each bomb is created just before decode fills it, so no slot is read empty.
                    bombs[bombIndex] = new BombSprite();
                    pos = bombs[bombIndex].decode(bytes, pos);                    
                    for (j = 0; j < bombIndex; j++) {
                        if (bombs[bombIndex].y == bombs[j].y) {
                            if (Math.abs(bombs[bombIndex].x - bombs[j].x) == 0) {
                                // move bombs that share a position apart
                                if ((bombIndex & 1) == 1) {
                                    // Bombs on the same spot are pushed spriteSize << 8 apart, 12
                                    // << 8 = 3072 at map size 192; odd indexes move right, even
                                    // ones left.
                                    bombs[bombIndex].x += (BombSprite.spriteSize << 8);
                                } else {
                                    bombs[bombIndex].x -= (BombSprite.spriteSize << 8);
                                }
                            }
                        }
                    }
                    bombIndex++;
                    continue;
                }
            
                blocks[blockIndex] = new Barricade();
                pos = blocks[blockIndex++].load(bytes, pos);
            }    
            //add barricades to TileMap renderer
            if (blocks != null) {
                for (byte k = 0; k < blocks.length; k++) {
                    world.drawTileImage(Barricade.barricadeImage, (blocks[k].posX - (blocks[k].type * Barricade.blockSize)), blocks[k].posY, Barricade.blockSize, blocks[k].posX);
                    levelGrid[blocks[k].row - 1][blocks[k].column] = k;
                    blocks[k].tag = k;
                }
            }
            game.addLoadProgress(10);                     
            pos = Hero.readPosition(bytes, pos);                        
            game.addLoadProgress(10);                     
            // Ten slots shared by all five groups; an eleventh enemy would throw
            // ArrayIndexOutOfBoundsException, which the catch below turns into a false return.
            enemies = new Enemy[10];
            int off = pos;
            int typeIndex;
            int spriteIndex;
            for (typeIndex = 0, spriteIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                enemies[spriteIndex] = new Enemy();
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 0);
                enemies[spriteIndex - 1].active = true;                     
            }
            pos = pos > off ? pos : off +1;
            off = pos;          
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                enemies[spriteIndex] = new Enemy();
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 1);        
                enemies[spriteIndex - 1].active = true;
            }
            pos = pos > off ? pos : off + 1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                enemies[spriteIndex] = new Enemy();
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 2);        
                enemies[spriteIndex - 1].active = true;
            }
            pos = pos > off ? pos : off + 1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                enemies[spriteIndex] = new Enemy();
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 3);
                enemies[spriteIndex - 1].active = true;        
            }
            pos = pos > off ? pos : off + 1;
            off = pos;            
            for (typeIndex = 0; typeIndex < bytes[off]; typeIndex++) {
                enemies[spriteIndex] = new Enemy();
                pos = enemies[spriteIndex++].load(bytes, off + (typeIndex + 1), 4);
                enemies[spriteIndex - 1].active = true;        
            }     
            game.addLoadProgress(10);                   
            //set up bullet spawn points
            pos = pos > off ? pos : off + 1;
            if ((0x00ff & bytes[pos]) > 0) {                                    
                // The spawner count byte sizes spawners here; with zero spawners it stays null.
                spawners = new BulletSpawner[(0x00ff & bytes[pos])];
                pos++;
                for (int item = 0; item < spawners.length; item++) {               
                    spawners[item] = new BulletSpawner();
                    pos = spawners[item].readPosition(bytes, pos);
                    BulletSpawner.nextSpawner = 0;
                }                                                     
            } else {
                pos++;
            }    
            game.addLoadProgress(5);            
            //set up bases
            bases = new EnemyBase[(0x00ff & bytes[pos])];
            pos++;
            for (int base = 0; base < bases.length; base++) {
                bases[base] = new EnemyBase();
                pos = bases[base].readCell(bytes, pos, true);        
            }
            game.addLoadProgress(5);            
            //set up the power cell
            powerCell = new EnemyBase();
            powerCell.readCell(bytes, pos, false);
            powerCell.hidden = false;  
            game.addLoadProgress(10);                     
        } catch (Exception e) {           
            // Any exception while reading, including an index past the end of bytes, returns false
            // without showing an error screen.
            return false;            
        }
        return true;
    }            
}
