/*
 * Runs the game's play screen on a MIDP Canvas. The constructor starts a worker thread that loops
 * until quit is set. Each pass measures frame time and steps the hero, blocks, enemies, missiles,
 * bombs and explosions through updateGame, then forces a synchronous repaint so paint draws the
 * map, sprites and a sliding HUD. Key events on the UI thread set shared static state, such as the
 * held direction, pause and cheat entry, which the loop reads on its next pass. Level changes take
 * two passes: one sets loading so a LOADING frame is painted, and the next loads. screenWidth and
 * screenHeight hold half the canvas size, so full dimensions appear as << 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
    /**
     * Command type 2 is Command.BACK in MIDP, with priority 1; commandAction uses it to open the
     * game's menu through game.showScreen unless a level is loading.
     */
    private Command menuCommand = new Command("Menu", 2, 1);
    /**
     * Milliseconds since the last enemy spawn; updateGame adds frameDelta each unpaused frame and
     * releases a spawn once the total passes 1000.
     */
    static int spawnMillis = 0;
    /**
     * Seconds elapsed in a game-over or bonus round, counted by run up to 5; reaching 5 starts the
     * level change or the retry.
     */
    static int roundSeconds = 0;
    /**
     * Drawing surface paint uses when the platform does not double-buffer; it draws into
     * offscreenImage, which paint then copies to the screen.
     */
    static Graphics offscreenGraphics;
    static Image offscreenImage;
    public static Game game;
    public static Font font = Font.getDefaultFont();
    public static int fontHeight;
    public static final char[] winnerText = "WINNER".toCharArray();
    /**
     * Pixel widths of the banner texts, measured once with the default font and stored as bytes;
     * paint halves each one to center its text on screenWidth, which is already half the canvas
     * width.
     */
    private static final byte winnerTextWidth = (byte)font.charsWidth(winnerText, 0, winnerText.length);
    public static final char[] gameOverText = "GAMEOVER".toCharArray();
    private static final byte gameOverTextWidth = (byte)font.charsWidth(gameOverText, 0, gameOverText.length);
    public static final char[] pausedText = "PAUSED".toCharArray();
    /**
     * Two pixels wider than the text, giving the paused tab its left margin; it is also the full
     * distance pausedOffsetX slides.
     */
    private static final byte pausedTextWidth = (byte)(font.charsWidth(pausedText, 0, pausedText.length)+2);
    public static final char[] loadingText = "LOADING".toCharArray();
    private static final byte loadingTextWidth = (byte)font.charsWidth(loadingText, 0, loadingText.length);
    private static final char[] bombBonusText = "Bomb Bonus:".toCharArray();
    private static final byte bombBonusTextWidth = (byte)font.charsWidth(bombBonusText, 0, bombBonusText.length);
    private static final char[] botBonusText = "Bot Bonus:".toCharArray();
    private static final byte botBonusTextWidth = (byte)font.charsWidth(botBonusText, 0, botBonusText.length);
    private static final char[] scoreLabel = "SCORE: ".toCharArray();
    private static final byte scoreLabelWidth = (byte)font.charsWidth(scoreLabel, 0, scoreLabel.length);
    private static final char[] levelLabel = "LEVEL ".toCharArray();
    private static final byte levelLabelWidth = (byte)font.charsWidth(levelLabel, 0, levelLabel.length);
    /**
     * Shared output of formatDigits; its eight slots limit every drawn number to eight digits.
     */
    private static char[] digitBuffer = new char[8];
    public static boolean quit = false;
    public static boolean gameOver = false;
    public static boolean bonusRound = false;
    /**
     * Starts true so the first frames wait for the player; loadLevel sets it again for each level.
     */
    public static boolean paused = true;
    public static boolean cheatEntry = false;
    public static boolean loading = false;
    public static boolean restartPending = false;
    public static boolean doubleBuffered;
    /**
     * When set, run blocks on the canvas monitor at the top of its next pass; resumeFromWait
     * clears it and restarts frame timing.
     */
    public static boolean waiting = false;
    public static GameScreen instance;
    public static int framesThisSecond = 0;
    public static int framesPerSecond = 0;
    public static long lastSecondMillis = 0L;
    /**
     * Milliseconds since the previous pass, capped at 333 by run; it drives spawn timing, the
     * timeout countdown and the base animation.
     */
    public static int frameDelta = 0;
    /**
     * Start time of the current pass, taken from the low 31 bits of System.currentTimeMillis so it
     * stays a non-negative int; zero means no pass has been timed yet.
     */
    public static int frameStartMillis = 0;
    public static int cheatColor;
    public static int secondsCounter = 0;
    public static int minutesCounter = 0;
    /**
     * Top of the level banner; loadLevel puts it at screenHeight, the vertical center, and paint
     * raises it during play until it is -2 or less, after which it is no longer drawn.
     */
    public static int levelLabelY;
    /**
     * Sliding HUD offsets, stepped once per paint. scoreOffsetY moves the score bar below the
     * bottom edge, where fontHeight means fully hidden; timerOffsetX moves the timer past the left
     * edge, and pausedOffsetX moves the paused tab past the right edge. All three slide in while
     * paused and out during play.
     */
    public static int scoreOffsetY;
    public static int timerOffsetX;
    public static int pausedOffsetX;
    /**
     * Held direction as a MIDP game-action code (1 up, 2 left, 5 right, 6 down, 0 none);
     * keyPressed sets it, keyReleased clears it, and updateGame acts on it every frame, so holding
     * a key repeats the move each frame.
     */
    public static int keyDirection;
    /**
     * Decimal number typed while cheatEntry is on; pressing 3, 7 and 7 builds 0, 3, 37 and then
     * 377.
     */
    public static int cheatValue = 0;
    /**
     * Used two ways. While loading, it is the length in pixels of the progress bar drawn after
     * LOADING, fed by addLoadProgress. In play on level 777, it counts spawn cycles between
     * barricade pairs.
     */
    public static int bonusCounter = 0;
    public static boolean narrowScreen;
    public static boolean shortScreen;
    /**
     * Half the canvas height and width once createOffscreenBuffer halves them; full-screen
     * coordinates are written screenHeight << 1 and screenWidth << 1, and the unshifted values
     * mark the center.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Key codes compared directly with keyPressed's argument; the defaults are the number-key
     * characters, which MIDP uses as those keys' codes.
     */
    public static int dropBombKey = '1';
    public static int pickupBombKey = '7';
    public static int setBombKey = '3';
    public static int pauseKey = '0';
    /**
     * Codes for fire and the four directions, matched in keyPressed before the number keys.
     */
    public static int fireKey;
    public static int upKey;
    public static int downKey;
    public static int leftKey;
    public static int rightKey;
    public static int deviceFireKey;
    public static int deviceUpKey;
    public static int deviceDownKey;
    public static int deviceLeftKey;
    public static int deviceRightKey;
    /**
     * Milliseconds left, counted down by frameDelta in run. When it goes negative, run shows the
     * game's screen, sets MainCanvas.screenState to 10 and pendingSave, and re-arms it to 300000.
     */
    public static int timeoutMillis;
    /**
     * Number of unarmed bombs with a nonzero fuse, counted once at the start of a bonus round;
     * paint shows bonusCount * 50 as the bomb bonus.
     */
    public static int bonusCount;
    public static boolean showFrameRate = false;

    /**
     * Sets up timing, speeds, sizes and the off-screen buffer, then starts the game-loop thread
     * last, so every field run reads is set before the loop begins.
     */
    public GameScreen(Game game) throws Exception
    {
        // Arms the timeout at 300000 ms, five minutes of accumulated frame time.
        timeoutMillis = 300000;
        instance = this;
        screenHeight = getHeight();
        screenWidth = getWidth();
        fontHeight = font.getHeight();
        // Compares the full canvas size with Game.mapSize before createOffscreenBuffer halves the
        // stored dimensions.
        shortScreen = screenHeight <= Game.mapSize;
        narrowScreen = screenWidth <= Game.mapSize;
        // Millisecond periods run uses to re-arm each periodic timer after it expires.
        Hero.stateDelay = 100;
        Enemy.startDelay = 100;
        Missile.launchDelay = 75;
        Explosion.frameDelay = 75;
        // Speeds scale with map size. For example, with mapSize 256: Hero.speed = 15616 >> 9 = 30,
        // airSpeed = 15 + 1 = 16, Missile.speed = 15 + 30 = 45, and Creature.speed = 6912 >> 9
        // = 13.
        Hero.speed = Game.mapSize * 61 >> 9;
        // airSpeed is 1/2 + 1/16 of Hero.speed and Missile.speed is 3/2 of it; bombs and
        // barricades move at missile speed.
        Hero.airSpeed = (Hero.speed >> 1) + (Hero.speed >> 4);
        Missile.speed = (Hero.speed >> 1) + Hero.speed;
        Creature.speed = Game.mapSize * 27 >> 9;
        BombSprite.speed = Missile.speed;
        Barricade.speed = BombSprite.speed;
        // Writes the static game field through the instance, so every static method here,
        // loadLevel included, uses this Game.
        instance.game = game;
        doubleBuffered = isDoubleBuffered();
        // Must follow the size reads, since it creates the image at full size and then halves
        // screenWidth and screenHeight.
        createOffscreenBuffer();
        // The score bar, timer and paused tab start fully hidden, so they slide in over the first
        // paused paints.
        scoreOffsetY = fontHeight;
        timerOffsetX = font.charWidth('0') * 5;
        pausedOffsetX = pausedTextWidth;
        paused = true;
        quit = false;
        // Needed only when the platform does not double-buffer; paint then draws here and copies
        // the image to the screen.
        if(!doubleBuffered)
            offscreenGraphics = offscreenImage.getGraphics();
        addCommand(menuCommand);
        setCommandListener(this);
        (new Thread(this)).start();
    }

    /**
     * Creates the full-size off-screen image when needed, then halves screenWidth and
     * screenHeight. A failure is reported through Game.showError and not rethrown; if createImage
     * fails, the halving is skipped.
     */
    private static void createOffscreenBuffer() throws Exception
    {
        try
        {
            if(!doubleBuffered)
                offscreenImage = Image.createImage(screenWidth, screenHeight);
            screenHeight >>= 1;
            screenWidth >>= 1;
        }
        catch(Exception e)
        {
            Game.showError(e.getMessage());
        }
    }

    /**
     * Resets per-level state, hides all explosions and marks every live sprite dying. It then loads
     * /Maps/map<level>.tdm, so level 3 reads /Maps/map3.tdm. The first load and later reloads use
     * different Game calls, and a failure in either throws. Every level starts paused.
     */
    public static void loadLevel(boolean firstLoad) throws Exception
    {
        // loading is set first so the run thread skips updateGame and paints the loading screen
        // while the map is read.
        spawnMillis = 0;
        loading = true;
        Hero.state = 0;
        Hero.airborne = false;
        Hero.grabbing = false;
        Hero.pickups = 0;
        // Snapshot of the score at level start; a game-over retry restores it less a 100-point
        // penalty.
        Game.levelStartScore = Game.score;
        Game.botBonus = 0;
        for(int i = Game.explosions.length - 1; i >= 0; i--)
            Game.explosions[i].frame = -1;

        // Live enemies are marked dying and inactive; the null check covers an enemies array not
        // yet created.
        if(Game.enemies != null)
            for(int i = Game.enemies.length - 1; i >= 0; i--)
                if(Game.enemies[i] != null && !Game.enemies[i].dying)
                {
                    Game.enemies[i].dying = true;
                    Game.enemies[i].active = false;
                }

        // Both branches build the same resource path; only the Game call differs.
        if(firstLoad)
        {
            if(!game.loadLevel((new StringBuffer()).append("/Maps/map").append(Game.level).append(".tdm").toString(), instance))
                throw new Exception();
        } else
        if(!game.reloadLevel((new StringBuffer()).append("/Maps/map").append(Game.level).append(".tdm").toString(), instance))
            throw new Exception();
        // Missiles are switched off after the Game call returns, so this acts on whatever missiles
        // array the load leaves.
        if(Enemy.missiles != null)
        {
            for(int i = Enemy.missiles.length - 1; i >= 0; i--)
                Enemy.missiles[i].active = false;

        }
        // Clears round, timer and frame-rate state so the new level starts at 0:00 with no level
        // change pending.
        gameOver = false;
        bonusRound = false;
        paused = true;
        quit = false;
        loading = false;
        roundSeconds = 0;
        secondsCounter = 0;
        minutesCounter = 0;
        framesThisSecond = 0;
        lastSecondMillis = 0L;
        bonusCount = 0;
        Enemy.deathCount = 0;
        // Places the level banner at the vertical center; paint raises it once play resumes.
        levelLabelY = screenHeight;
        System.gc();
    }

    /**
     * Lets a level loader report progress. Each call lengthens the loading bar by points pixels
     * and paints it at once, since serviceRepaints waits for the paint to finish.
     */
    public final void addLoadProgress(int points)
    {
        bonusCounter += points;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears waiting and restamps frameStartMillis to now, so the first frameDelta after waiting
     * does not include the time spent waiting.
     */
    public static synchronized void resumeFromWait()
    {
        waiting = false;
        frameStartMillis = (int)(0x7fffffffL & System.currentTimeMillis());
    }

    /**
     * Game loop. Each pass times the frame, updates or paints, checks the timeout, sleeps 1 ms,
     * advances the clocks and runs any pending level change.
     */
    public final void run()
    {
        do
        {
            if(quit)
                break;
            // Blocks on this canvas's monitor while waiting is set; an exception from wait is
            // ignored and the pass continues.
            synchronized(this)
            {
                if(waiting)
                    try
                    {
                        instance.wait();
                    }
                    catch(Exception e) { }
            }
            try
            {
                // On the first pass, when frameStartMillis is still zero, frameDelta keeps its
                // previous value.
                if(frameStartMillis != 0)
                    frameDelta = (int)(0x7fffffffL & System.currentTimeMillis()) - frameStartMillis;
                // The cap limits how far one slow frame can move things: after a 2-second stall,
                // frameDelta is 333, not 2000.
                if(frameDelta > 333)
                    frameDelta = 333;
                timeoutMillis -= frameDelta;
                frameStartMillis = (int)(0x7fffffffL & System.currentTimeMillis());
                // While loading, updateGame is skipped and only the loading screen is repainted.
                if(!loading)
                {
                    updateGame();
                    // Each periodic timer is re-armed only once it has passed. The steps are
                    // Enemy.startDelay, Hero.stateDelay, Missile.launchDelay and
                    // Explosion.frameDelay ms, set to 100, 100, 75 and 75 in the constructor.
                    if(Enemy.wakeTime <= frameStartMillis)
                        Enemy.wakeTime = frameStartMillis + Enemy.startDelay;
                    if(Hero.stateTime <= frameStartMillis)
                        Hero.stateTime = frameStartMillis + Hero.stateDelay;
                    if(Enemy.missiles != null && Missile.readyTime <= frameStartMillis)
                        Missile.readyTime = frameStartMillis + Missile.launchDelay;
                    if(Explosion.timer <= frameStartMillis)
                        Explosion.timer = frameStartMillis + Explosion.frameDelay;
                } else
                {
                    repaint();
                    serviceRepaints();
                }
                if(timeoutMillis < 0)
                {
                    timeoutMillis = 300000;
                    game.showScreen();
                    MainCanvas.screenState = 10;
                    MainCanvas.pendingSave = true;
                }
            }
            catch(Exception e)
            {
                // An exception from a pass is printed and shown, and the loop carries on with the
                // next pass.
                e.printStackTrace();
                Game.showError(e.toString());
            }
            try
            {
                // The 1 ms sleep yields the processor to the UI thread between passes.
                Thread.sleep(1L);
            }
            catch(Exception e) { }
            // Once at least 1000 ms have passed since lastSecondMillis, the frame count becomes
            // framesPerSecond and the clocks advance. secondsCounter moves only in normal play,
            // and roundSeconds only in an unpaused game-over or bonus round, stopping at 5.
            if(frameStartMillis - lastSecondMillis >= 1000L)
            {
                framesPerSecond = framesThisSecond;
                framesThisSecond = 0;
                lastSecondMillis = frameStartMillis;
                if(!paused && !gameOver && !bonusRound)
                    secondsCounter++;
                if((gameOver | bonusRound) && roundSeconds != 5 && !paused)
                    roundSeconds++;
            } else
            {
                framesThisSecond++;
            }
            // Rolls 60 seconds into a minute in the same pass, so 3:59 shows next as 4:00.
            if(!paused && !gameOver && !bonusRound && secondsCounter > 59)
            {
                minutesCounter++;
                secondsCounter = 0;
            }
            // Level change in two passes. The first sets loading and empties the progress bar, so
            // the next pass paints LOADING. On that pass loading is already set, so the 1000-point
            // level bonus is added and game.advanceLevel runs.
            if(bonusRound && !gameOver && roundSeconds == 5)
                if(loading)
                {
                    Game.score += 1000;
                    game.advanceLevel(this);
                } else
                {
                    loading = true;
                    bonusCounter = 0;
                }
            // A retry uses the same two passes, started by restartPending or the fifth round
            // second. The score falls back to the level's starting score less 100, floored at
            // zero: 350 becomes 250, while 80 or 100 becomes 0.
            if(gameOver && (restartPending || roundSeconds == 5))
                if(loading)
                {
                    Game.score = Game.levelStartScore <= 100 ? 0 : Game.levelStartScore - 100;
                    Game.retryLevel();
                    restartPending = false;
                } else
                {
                    loading = true;
                    bonusCounter = 0;
                }
        } while(true);
    }

    /**
     * Applies the held direction, then, unless paused, steps every active object once and paints
     * synchronously, so each pass of run gives one update and one frame.
     */
    private void updateGame()
    {
        switch(keyDirection)
        {
        case 1: // '\001'
            // While paused, the arrows scroll the map view instead of moving the hero, by
            // Game.mapSize >> 5 pixels per frame (8 with mapSize 256). Up and down refuse a step
            // that would pass the limit, while left and right clamp to it.
            if(paused)
            {
                // The view may move down until viewY reaches 2 * fontHeight.
                if(TileMap.viewY + (Game.mapSize >> 5) > fontHeight << 1)
                    break;
                TileMap.viewY += Game.mapSize >> 5;
                break;
            }
            // Hero.state values of 8 and above ignore movement input.
            if(Hero.state < 8)
                Hero.climbUp();
            break;

        case 2: // '\002'
            if(paused)
            {
                if(TileMap.viewX + (Game.mapSize >> 5) > 0)
                {
                    TileMap.viewX = 0;
                    break;
                }
                TileMap.viewX += Game.mapSize >> 5;
                break;
            }
            if(Hero.state < 8)
                Hero.moveLeft();
            break;

        case 5: // '\005'
            if(paused)
            {
                // Rightmost view, where the map's right edge meets the screen's. With a
                // 240-pixel-wide canvas and a TileMap.mapSize of 512, viewX stops at -272.
                if(TileMap.viewX - (Game.mapSize >> 5) < (screenWidth << 1) - TileMap.mapSize)
                {
                    TileMap.viewX = (screenWidth << 1) - TileMap.mapSize;
                    break;
                }
                TileMap.viewX -= Game.mapSize >> 5;
                break;
            }
            if(Hero.state < 8)
                Hero.moveRight();
            break;

        case 6: // '\006'
            if(paused)
            {
                // At the lowest view, the map's bottom edge may sit at most 2 * fontHeight above
                // the bottom of the screen.
                if(TileMap.viewY - (Game.mapSize >> 5) < (screenHeight << 1) - (TileMap.mapSize + (fontHeight << 1)))
                    break;
                TileMap.viewY -= Game.mapSize >> 5;
                break;
            }
            if(Hero.state < 8)
                Hero.climbDown();
            break;
        }
        if(!paused)
        {
            Game.hero.update();
            // Objects update in a fixed order each frame: hero, blocks, spawns, enemies, missiles,
            // bombs and then explosions.
            if(Game.blocks != null)
            {
                for(byte j = 0; j < Game.blocks.length; j++)
                    Game.blocks[j].update();

            }
            // spawnMillis collects milliseconds. Each time it exceeds 1000 it resets and the pending
            // spawner slot releases an enemy, where -1 means there is none. On level 777, two
            // barricades are also spawned on every second such cycle.
            if(!gameOver && !bonusRound)
                if(spawnMillis > 1000)
                {
                    spawnMillis = 0;
                    if(BulletSpawner.nextSpawner != -1)
                        Game.spawners[BulletSpawner.nextSpawner].spawnEnemy();
                    if(Game.level == 777)
                    {
                        if(bonusCounter >= 1)
                        {
                            bonusCounter = 0;
                            spawnBarricade(0, 1, 2);
                            spawnBarricade(0, 14, 0);
                        } else
                        {
                            bonusCounter++;
                        }
                    }
                } else
                {
                    spawnMillis += frameDelta;
                }
            // Only the first Enemy.instanceCount slots are scanned. Dying enemies still update
            // their position but skip update and advance.
            if(Enemy.instanceCount != 0)
            {
                for(int i = 0; i < Enemy.instanceCount; i++)
                    if(Game.enemies[i] != null && Game.enemies[i].active)
                    {
                        Game.enemies[i].updatePosition();
                        if(!Game.enemies[i].dying)
                        {
                            Game.enemies[i].update();
                            Game.enemies[i].advance();
                        }
                    }

            }
            if(Enemy.missiles != null)
            {
                for(byte k = 0; k < Enemy.missiles.length; k++)
                    if(Enemy.missiles[k].active)
                        Enemy.missiles[k].update();

            }
            // Bombs marked flying are skipped here and in paint.
            for(byte l = 0; l < Game.bombs.length; l++)
                if(!Game.bombs[l].flying)
                    Game.bombs[l].update();

            for(byte i = 0; i < Game.explosions.length; i++)
                Game.explosions[i].update();

        }
        // serviceRepaints blocks until paint has run, so the next pass does not start before this
        // frame is drawn.
        repaint();
        serviceRepaints();
    }

    /**
     * True when the w by h rectangle at map position (x, y), shifted by the view offset, overlaps
     * the full canvas. The tests are strict, so a rectangle touching an edge counts as off-screen:
     * with viewX -100, x 80 and w 20, the right edge lands at 0 and the sprite is skipped.
     */
    private static boolean isOnScreen(int x, int y, int w, int h)
    {
        return TileMap.viewX + x < screenWidth << 1 && TileMap.viewX + x + w > 0 && TileMap.viewY + y < screenHeight << 1 && TileMap.viewY + y + h > 0;
    }

    /**
     * Draws one frame: background, then the scene and HUD or the loading screen, then the bonus
     * panel, and finally steps the HUD slides. The slides advance once per paint, so their speed
     * follows the frame rate.
     */
    protected final void paint(Graphics screen)
    {
        Graphics g = screen;
        if(!isDoubleBuffered())
            g = offscreenGraphics;
        // Fills the full canvas; the halved size fields are shifted back up.
        g.setColor(TileMap.bgColor);
        g.fillRect(0, 0, screenWidth << 1, screenHeight << 1);
        // When loading, not playing or with no game set, the loading screen is drawn instead.
        if(Game.playing && !loading && game != null)
        {
            TileMap.paint(g);
            if(isOnScreen(Game.powerCell.posX, Game.powerCell.posY, EnemyBase.cellWidth, EnemyBase.size))
                Game.powerCell.paint(g);
            // bonusRound is recomputed on every paint. It starts true and any visible base clears
            // it, so it holds only while no base is visible. The update thread reads the value left
            // by the last paint.
            bonusRound = true;
            // Advances the base animation in proportion to frame time, by frameDelta * 192 / 1024,
            // so a 50 ms frame gives 9600 / 1024 = 9. The tick wraps to 1 once it would pass 192.
            int j = (frameDelta * 12 << 4) / 1024;
            EnemyBase.animTick = EnemyBase.animTick + j <= 192 ? EnemyBase.animTick + j : 1;
            for(int i = Game.bases.length - 1; i >= 0; i--)
            {
                if(isOnScreen(Game.bases[i].posX, Game.bases[i].posY, EnemyBase.size, EnemyBase.size))
                    Game.bases[i].paint(g);
                if(Game.bases[i].visible)
                    bonusRound = false;
            }

            // Restores the full-canvas clip after the map and bases, before the sprites are drawn.
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            // The bomb bonus is counted once: each unarmed bomb with a fuse adds 50 points, and
            // the nonzero bonusCount stops a recount. If no bomb qualifies, the check repeats each
            // paint and adds nothing.
            if(bonusRound && !gameOver && bonusCount == 0)
            {
                for(int i = Game.bombs.length - 1; i >= 0; i--)
                    if(Game.bombs[i].fuse != 0 && !Game.bombs[i].armed)
                    {
                        Game.score += 50;
                        bonusCount++;
                    }

            }
            if(Enemy.missiles != null)
            {
                for(int i = Enemy.missiles.length - 1; i >= 0; i--)
                    if(Enemy.missiles[i].active)
                        Enemy.missiles[i].draw(g);

            }
            // Enemies are drawn in two passes around the hero: those on rows above the hero first,
            // then those on its row or below, so lower sprites overlap higher ones. During a bonus
            // round, this pass also kills each live enemy it reaches.
            for(int i = Game.enemies.length - 1; i >= 0; i--)
                if(i < Enemy.instanceCount && Game.enemies[i].row < Hero.row)
                {
                    if(bonusRound && !Game.enemies[i].dying)
                        Game.enemies[i].die();
                    if(isOnScreen(Game.enemies[i].pixelX, Game.enemies[i].pixelY, Enemy.size, Enemy.size))
                        Game.enemies[i].draw(g);
                }

            for(int i = Game.bombs.length - 1; i >= 0; i--)
                if(!Game.bombs[i].flying)
                    Game.bombs[i].draw(g);

            Hero.draw(g);
            if(Hero.grabbing)
                Hero.grabbedEntity.draw(g);
            for(int i = Game.enemies.length - 1; i >= 0; i--)
                if(i < Enemy.instanceCount && Game.enemies[i].row >= Hero.row)
                {
                    if(bonusRound && !Game.enemies[i].dying)
                        Game.enemies[i].die();
                    if(isOnScreen(Game.enemies[i].pixelX, Game.enemies[i].pixelY, Enemy.size, Enemy.size))
                        Game.enemies[i].draw(g);
                }

            for(int i = Game.explosions.length - 1; i >= 0; i--)
                if(isOnScreen(Game.explosions[i].x, Game.explosions[i].y, Explosion.size, Explosion.size))
                    Game.explosions[i].draw(g);

            // Banners are centered horizontally with their bottom on the vertical center line;
            // anchor 20 is TOP | LEFT.
            if(gameOver)
            {
                g.setColor(7697781);
                g.fillRect((screenWidth - ((gameOverTextWidth >> 1) + 2)), screenHeight - fontHeight, gameOverTextWidth + 2, fontHeight);
                g.setColor(0);
                g.drawRect((screenWidth - ((gameOverTextWidth >> 1) + 2)), screenHeight - fontHeight, gameOverTextWidth + 2, fontHeight);
                g.drawChars(gameOverText, 0, gameOverText.length, screenWidth - (gameOverTextWidth >> 1), screenHeight - fontHeight, 20);
            }
            if(bonusRound && !gameOver)
            {
                g.setColor(7697781);
                g.fillRect((screenWidth - ((winnerTextWidth >> 1) + 2)), screenHeight - fontHeight, winnerTextWidth + 2, fontHeight);
                g.setColor(0);
                g.drawRect((screenWidth - ((winnerTextWidth >> 1) + 2)), screenHeight - fontHeight, winnerTextWidth + 2, fontHeight);
                g.drawChars(winnerText, 0, winnerText.length, screenWidth - (winnerTextWidth >> 1), screenHeight - fontHeight, 20);
            }
            // The frame-rate readout, toggled by cheat code 377, draws framesPerSecond three text
            // rows down in cheatColor.
            if(showFrameRate)
            {
                g.setColor(cheatColor);
                int m = formatDigits(framesPerSecond);
                g.drawChars(digitBuffer, m, digitBuffer.length - m, 0, fontHeight * 3, 20);
            }
            // Top-left box for the bomb icon and the hero's pickup count. The icon is anchored by
            // its bottom-left corner (36 is BOTTOM | LEFT) on the box's bottom line, and the count
            // starts at x 17.
            g.setColor(7697781);
            g.fillRect(0, 0, 21 + font.charWidth('0') * 2, fontHeight);
            g.setColor(0);
            g.drawLine(0, fontHeight, 21 + font.charWidth('0') * 2, fontHeight);
            g.drawLine(21 + font.charWidth('0') * 2, 0, 21 + font.charWidth('0') * 2, fontHeight);
            // The timer is drawn only while part of it is on screen, shifted left by timerOffsetX.
            // Measured in widths of '0', minutes take columns 0 and 1, the colon column 2 and
            // seconds columns 3 and 4. formatDigits keeps at least two digits, so 4:07 keeps this
            // layout.
            if(timerOffsetX < font.charWidth('0') * 5)
            {
                g.setColor(7697781);
                g.fillRect(-timerOffsetX, (screenHeight << 1) - fontHeight, font.charWidth('0') * 5, fontHeight);
                g.setColor(0);
                g.drawLine(-timerOffsetX, (screenHeight << 1) - fontHeight, (font.charWidth('0') * 5) - timerOffsetX, (screenHeight << 1) - fontHeight);
                g.drawLine((font.charWidth('0') * 5) - timerOffsetX, (screenHeight << 1) - fontHeight, (font.charWidth('0') * 5) - timerOffsetX, screenHeight << 1);
                int m = formatDigits(minutesCounter);
                g.drawChars(digitBuffer, m, digitBuffer.length - m, -timerOffsetX, (screenHeight << 1) - fontHeight, 20);
                g.drawChar(':', font.charWidth('0') * 2 - timerOffsetX, (screenHeight << 1) - fontHeight, 20);
                m = formatDigits(secondsCounter);
                g.drawChars(digitBuffer, m, digitBuffer.length - m, (font.charWidth('0') * 3) - timerOffsetX, (screenHeight << 1) - fontHeight, 20);
            }
            // The score bar is right-aligned: the digits end at the right edge and SCORE: sits
            // just before them, with half a digit of padding on the box. It is shown while
            // scoreOffsetY is below fontHeight, and it is shifted down by that offset.
            if(scoreOffsetY != fontHeight)
            {
                int m = formatDigits(Game.score);
                g.setColor(7697781);
                g.fillRect((screenWidth * 2) - (font.charWidth('0') * (digitBuffer.length - m) + scoreLabelWidth + (font.charWidth('0') >> 1)), ((screenHeight << 1) - fontHeight) + scoreOffsetY, screenWidth * 2, fontHeight);
                g.setColor(0);
                g.drawLine((screenWidth * 2) - (font.charWidth('0') * (digitBuffer.length - m) + scoreLabelWidth + (font.charWidth('0') >> 1)), ((screenHeight << 1) - fontHeight) + scoreOffsetY, screenWidth * 2, ((screenHeight << 1) - fontHeight) + scoreOffsetY);
                g.drawLine((screenWidth * 2) - (font.charWidth('0') * (digitBuffer.length - m) + scoreLabelWidth + (font.charWidth('0') >> 1)), ((screenHeight << 1) - fontHeight) + scoreOffsetY, (screenWidth * 2) - (font.charWidth('0') * (digitBuffer.length - m) + scoreLabelWidth + (font.charWidth('0') >> 1)), screenHeight << 1);
                g.drawChars(scoreLabel, 0, scoreLabel.length, (screenWidth * 2) - (font.charWidth('0') * (digitBuffer.length - m)) - scoreLabelWidth, ((screenHeight << 1) - fontHeight) + scoreOffsetY, 20);
                g.drawChars(digitBuffer, m, digitBuffer.length - m, (screenWidth * 2) - font.charWidth('0') * (digitBuffer.length - m), ((screenHeight << 1) - fontHeight) + scoreOffsetY, 20);
            }
            g.drawImage(MainCanvas.bombImage, 0, fontHeight - 1, 36);
            int n = formatDigits(Hero.pickups);
            g.drawChars(digitBuffer, n, digitBuffer.length - n, 17, 0, 20);
            // Level banner: LEVEL is centered, and the number is drawn right after it.
            if(levelLabelY > -2)
            {
                n = formatDigits(Game.level);
                g.setColor(7697781);
                g.fillRect(screenWidth - ((levelLabelWidth >> 1) + 2), levelLabelY, levelLabelWidth + font.charsWidth(digitBuffer, n, digitBuffer.length - n) + 3, fontHeight);
                g.setColor(0);
                g.drawRect(screenWidth - ((levelLabelWidth >> 1) + 2), levelLabelY, levelLabelWidth + font.charsWidth(digitBuffer, n, digitBuffer.length - n) + 3, fontHeight);
                g.drawChars(levelLabel, 0, levelLabel.length, screenWidth - (levelLabelWidth >> 1), levelLabelY, 20);
                g.drawChars(digitBuffer, n, digitBuffer.length - n, screenWidth + (levelLabelWidth >> 1), levelLabelY, 20);
            }
            // Paused tab at the top right, slid right by pausedOffsetX and up by scoreOffsetY, so
            // it moves with the score bar.
            if(pausedOffsetX < pausedTextWidth)
            {
                g.setColor(7697781);
                g.fillRect(((screenWidth << 1) - pausedTextWidth) + pausedOffsetX, -scoreOffsetY, pausedTextWidth + 1, fontHeight);
                g.setColor(0);
                g.drawLine(((screenWidth << 1) - pausedTextWidth) + pausedOffsetX, fontHeight - scoreOffsetY, (screenWidth << 1) + pausedOffsetX, fontHeight - scoreOffsetY);
                g.drawLine(((screenWidth << 1) + pausedOffsetX) - pausedTextWidth, 0, ((screenWidth << 1) + pausedOffsetX) - pausedTextWidth, fontHeight - scoreOffsetY);
                g.drawChars(pausedText, 0, pausedText.length, ((screenWidth << 1) - pausedTextWidth) + pausedOffsetX + 2, -scoreOffsetY, 20);
            }
        } else
        {
            // Loading screen: red LOADING near the bottom, followed by a bar of bonusCounter
            // one-pixel vertical lines.
            g.setColor(0xff0000);
            g.drawChars(loadingText, 0, loadingText.length, 0, (screenHeight << 1) - fontHeight * 2, 20);
            for(int i = 0; i < bonusCounter; i++)
                g.drawLine(loadingTextWidth + i, (screenHeight << 1) - fontHeight * 2, loadingTextWidth + i, (screenHeight << 1) - fontHeight);

        }
        // The bonus panel is drawn over whichever branch ran, the loading screen included, since
        // bonusRound keeps its last value while loading.
        if(bonusRound)
        {
            g.setColor(7697781);
            g.fillRect(0, 0, screenWidth << 1, fontHeight * 2);
            g.setColor(0);
            g.drawRect(0, 0, screenWidth << 1, fontHeight * 2);
            g.drawChars(bombBonusText, 0, bombBonusText.length, (screenWidth >> 1) + fontHeight - (bombBonusTextWidth >> 1), 0, 20);
            int start = formatDigits(bonusCount * 50);
            g.drawChars(digitBuffer, start, digitBuffer.length - start, (screenWidth >> 1) + fontHeight + bombBonusTextWidth - (bombBonusTextWidth >> 1), 0, 20);
            g.drawChars(botBonusText, 0, botBonusText.length, (screenWidth >> 1) + fontHeight - (botBonusTextWidth >> 1), fontHeight, 20);
            start = formatDigits(Game.botBonus);
            g.drawChars(digitBuffer, start, digitBuffer.length - start, (screenWidth >> 1) + fontHeight + (botBonusTextWidth >> 1), fontHeight, 20);
        }
        // Slides the HUD one step per paint: the timer and paused tab by 2 pixels, the score bar
        // by 1. During play the level banner also rises by Tile.tileSize >> 2.
        if(paused)
        {
            if(timerOffsetX > 0)
                timerOffsetX -= 2;
            if(scoreOffsetY > 0)
                scoreOffsetY--;
            if(pausedOffsetX > 0)
                pausedOffsetX -= 2;
        } else
        {
            if(timerOffsetX < font.charWidth('0') * 5)
                timerOffsetX += 2;
            if(levelLabelY > -2)
                levelLabelY -= Tile.tileSize >> 2;
            if(scoreOffsetY < fontHeight)
                scoreOffsetY++;
            if(pausedOffsetX < pausedTextWidth)
                pausedOffsetX += 2;
        }
        // Copies the finished off-screen frame to the screen at (0, 0).
        if(!isDoubleBuffered())
            screen.drawImage(offscreenImage, 0, 0, 20);
    }

    /**
     * Maps a press to movement, fire, bomb actions or pause, then feeds the same key to cheat
     * entry. The first matching game key in this chain wins, so a code assigned to two actions
     * triggers only the earlier one.
     */
    protected final void keyPressed(int key)
    {
        // With roundSeconds at 30 or more, a press resets it; during game over, that press only
        // requests a restart.
        if(roundSeconds >= 30)
        {
            roundSeconds = 0;
            if(gameOver)
            {
                restartPending = true;
                return;
            }
        }
        if(key == upKey)
            keyDirection = 1;
        else
        if(key == downKey)
            keyDirection = 6;
        else
        if(key == leftKey)
            keyDirection = 2;
        else
        if(key == rightKey)
            keyDirection = 5;
        else
        if(key == fireKey)
        {
            if(!paused)
            {
                // Fire tries to grab, and if that fails, drops whatever the hero holds. While
                // paused, it only resumes play.
                if(!Hero.tryGrab())
                    Hero.dropBomb();
            } else
            {
                paused = false;
            }
        } else
        if(key == dropBombKey && !paused)
            Hero.dropBomb();
        else
        if(key == setBombKey && !paused)
            Hero.setBomb();
        else
        if(key == pickupBombKey && !paused)
            Hero.tryGrab();
        else
        if(key == pauseKey)
            paused = !paused;
        // Digit keys (codes 48 to 57) append a decimal digit. These keys also act as game keys
        // above, and '0' is the default pauseKey, so typing it also toggles pause.
        if(cheatEntry)
            switch(key)
            {
            case 48: // '0'
                cheatValue *= 10;
                break;

            case 49: // '1'
                cheatValue *= 10;
                cheatValue++;
                break;

            case 50: // '2'
                cheatValue *= 10;
                cheatValue += 2;
                break;

            case 51: // '3'
                cheatValue *= 10;
                cheatValue += 3;
                break;

            case 52: // '4'
                cheatValue *= 10;
                cheatValue += 4;
                break;

            case 53: // '5'
                cheatValue *= 10;
                cheatValue += 5;
                break;

            case 54: // '6'
                cheatValue *= 10;
                cheatValue += 6;
                break;

            case 55: // '7'
                cheatValue *= 10;
                cheatValue += 7;
                break;

            case 56: // '8'
                cheatValue *= 10;
                cheatValue += 8;
                break;

            case 57: // '9'
                cheatValue *= 10;
                cheatValue += 9;
                break;
            }
        // 42 is the star key. While paused, it opens or closes cheat entry, and on close a nonzero
        // code is applied and then cleared. Any key pressed during play clears a half-typed code.
        if(paused && key == 42)
        {
            cheatEntry = !cheatEntry;
            if(!cheatEntry && cheatValue != 0)
            {
                // code 377 toggles the frame-rate display
                switch(cheatValue)
                {
                case 377:
                    showFrameRate = !showFrameRate;
                    break;
                }
                cheatValue = 0;
            }
        } else
        if(!paused)
            cheatValue = 0;
    }

    /**
     * Any release clears the direction, even if another arrow is still held.
     */
    protected final void keyReleased(int key)
    {
        keyDirection = 0;
    }

    protected final void keyRepeated(int i)
    {
    }

    /**
     * Writes the number right-aligned into the shared eight-slot digitBuffer and returns the index
     * of its first significant digit, so callers draw from that index to the end. For example, 305
     * fills "00000305" and returns 5. A value below 10 keeps two digits: 0 returns 6, leaving "00",
     * as the timer's fixed columns need. Each call overwrites the buffer, so draw one result before
     * formatting the next value.
     */
    private static int formatDigits(int number)
    {
        // Clamps to 0x5f5e0ff, the largest eight-digit value, so the result fits the eight slots.
        if(number > 0x5f5e0ff)
            number = 0x5f5e0ff;
        // An eight-digit value fills every slot, so it is drawn from index 0.
        int startIndex = number > 0x98967f ? 0 : digitBuffer.length - 1;
        // Fills every slot from the right; once number reaches zero, the remaining slots become
        // '0'.
        for(int i = digitBuffer.length - 1; i >= 0; i--)
            if(number == 0)
            {
                digitBuffer[i] = '0';
                // A startIndex equal to the last index means "not yet set". The first zero slot
                // after the digits sets it to i + 1. For a one-digit value that gives 7, which
                // still reads as unset, so the next slot lowers it to 6; 7 therefore prints as
                // "07".
                if(startIndex == digitBuffer.length - 1)
                    startIndex = i + 1 == digitBuffer.length ? i : i + 1;
            } else
            {
                int n = number % 10;
                number /= 10;
                digitBuffer[i] = (char)(n + 48);
            }

        return startIndex;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Menu is ignored while a level is loading.
        if(command == menuCommand && !loading)
            game.showScreen();
    }

    /**
     * Fills the last free block (health 0) with a new barricade at the given tile and records its
     * index in levelGrid. If every block is in use, nothing happens. posY is posYFixed shifted
     * right by 10 bits.
     */
    private static void spawnBarricade(int row, int col, int type)
    {
        // Scans from the last block down, so the highest free index is reused first.
        for(int i = Game.blocks.length - 1; i >= 0; i--)
            if(Game.blocks[i].health == 0)
            {
                Game.blocks[i].type = type;
                Game.blocks[i].health = 127;
                Game.blocks[i].posX = Tile.tileSize * col;
                Game.blocks[i].posYFixed = Tile.tileSize * row;
                Game.blocks[i].column = col;
                Game.blocks[i].posY = Game.blocks[i].posYFixed >> 10;
                // row is one more than the tile row taken from posY, masked to 0..255, so tile row
                // 0 gives 1.
                Game.blocks[i].row = (0xff & Game.blocks[i].posY / Tile.tileSize) + 1;
                // Records the block's index, as a byte, in the level grid cell it occupies.
                Game.levelGrid[row][col] = (byte)i;
                return;
            }

    }
}
