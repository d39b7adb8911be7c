/*
 * Runs a vertically scrolling catching game on a MIDP screen: it loads the sprite sheets, plays
 * looping MIDI, and steps a state machine in which state 1 is the intro curtain, 2 is play, 3 is
 * the end screens and 4 is idle. Each update call wobbles the background, advances the current
 * state's phase and requests a repaint, and it returns true once the end sequence has counted
 * down; render then draws the scene for the same state. handleKey and releaseKey change the shared
 * player, scroll and combo fields between updates. resetGame must run before the first update,
 * because it sets state 1, the lives, the enemies and every background position. The bound tables
 * hold {srcX, srcY, width, height} rectangles, and each sprite-sheet draw clips to the destination
 * and shifts the sheet so that only that rectangle shows.
 */
package MidaTo;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameEngine {
 public Image tkImage;
 private Player music;
 private int displayScore = 0;
 private boolean finished = false;
 public static String nickname = "";
 private Font font;
 private Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
 public Random random = new Random();
 public byte mode = 2;
 public Trap player = null;
 public FallingObject[] enemies = null;
 public Bird bird = null;
 public Image objsImage;
 public Image mapImage;
 /**
  * State 1 is the intro, 2 is play, 3 is the end and 4 is done; phase is the step inside a state
  * and is set back to 0 on each transition.
  */
 public byte state;
 public byte phase;
 public int score;
 public int bestScore = 0;
 /**
  * Source rectangles in map.png: row 0 tiles the ground, row 1 is drawn at hillX, rows 2 and 3
  * tile the side columns, row 4 is drawn at cloudBaseY, row 5 tiles down from horizonY, row 6 is
  * drawn at the cloudYs, and rows 7 and 8 are drawn at itemX and subItemX.
  */
 public byte[][] spriteBounds = new byte[][] {
	    {55, 36, 12, 16},
	    {0, 30, 46, 24},
	    {90, 1, 28, 53},
	    {74, 0, 16, 48},
	    {0, 26, 23, 4},
	    {0, 1, 23, 25},
	    {0, 56, 82, 25},
	    {55, 1, 19, 35},
	    {23, 1, 32, 19},
	  };

	  /**
	   * Only rows 2 and 3 are read, and only for the right-hand copy of each side column, whose
	   * source x differs from spriteBounds.
	   */
	  public short[][] spriteBoundsWide = new short[][] {
	    {55, 36, 12, 16},
	    {0, 30, 46, 24},
	    {118, 1, 28, 53},
	    {146, 0, 16, 48},
	    {0, 26, 23, 4},
	    {0, 1, 23, 25},
	    {0, 56, 82, 25},
	    {55, 1, 19, 35},
	    {23, 1, 32, 19},
	  };

 /**
  * Source rectangles in objs.png, indexed by player.frame, enemy spriteIndex and bird.kind; their
  * widths and heights also set the collision boxes. Row 4 is the trail sprite, row 10 the spawned
  * item and row 13 the combo marker.
  */
 public byte[][] itemBounds = new byte[][] {
    {62, 28, 19, 32},
    {43, 28, 19, 32},
    {23, 28, 20, 32},
    {0, 28, 23, 32},
    {42, 2, 20, 26},
    {62, 2, 16, 26},
    {22, 10, 20, 18},
    {0, 10, 22, 18},
    {0, 3, 15, 7},
    {15, 3, 13, 7},
    {28, 0, 7, 10},
    {0, 3, 15, 7},
    {15, 3, 13, 7},
    {35, 1, 7, 9},
  };

 /**
  * Only row 4 is read here, and only for trail paths 3 and 4.
  */
 public byte[][] itemBoundsAlt = new byte[][] {
    {42, 60, 19, 32},
    {61, 60, 19, 32},
    {23, 28, 20, 32},
    {0, 28, 23, 32},
    {17, 60, 20, 26},
    {1, 60, 16, 26},
    {0, 86, 20, 18},
    {20, 86, 22, 18},
    {0, 3, 15, 7},
    {15, 3, 13, 7},
    {28, 0, 7, 10},
    {0, 3, 15, 7},
    {15, 3, 13, 7},
    {35, 1, 7, 9},
	  };
 /**
  * Added to every world y when drawing; it is 0 at rest and goes negative in steps of 8 during a
  * scroll cycle.
  */
 public short scrollY;
 /**
  * These initialisers read spriteBounds, so they must stay below it; Java runs field initialisers
  * in order, and moving them above it would read a null array. For example, on a 320-pixel-high
  * screen groundY = 320 - 16*2 = 288.
  */
 private short leftSideBaseY = (short)(GameCanvas.screenHeight - this.spriteBounds[3][3] * 2);
 private short rightSideBaseY = (short)(GameCanvas.screenHeight - this.spriteBounds[2][3] * 2);
 public short groundY = (short)(GameCanvas.screenHeight - this.spriteBounds[0][3] * 2);
 private short hillX;
 private short hillOffset = 20;
 /**
  * This lies below the ground line (288 + 20 = 308 on a 320-pixel screen), so the band only comes
  * into view while scrollY is negative; horizonY is then 308 + 4 = 312.
  */
 private short cloudBaseY = (short)(this.groundY + this.spriteBounds[0][3] * 5 / 4);
 private short horizonY = (short)(this.cloudBaseY + this.spriteBounds[4][3]);
 /**
  * This is the x used for every row-6 sprite: (240 - 82) / 2 = 79 on a 240-pixel-wide screen.
  */
 private short centerX = (short)((GameCanvas.screenWidth - this.spriteBounds[6][2]) / 2);
 /**
  * Three starts spaced a third of (2*screenHeight - horizonY) apart; with a 320 screen and
  * horizonY 312 the span is 328, giving 312, 203 and 94.
  */
 private short[] cloudYs = new short[] {
    this.horizonY,
    (short)(this.horizonY - (GameCanvas.screenHeight * 2 - this.horizonY) / 3),
    (short)(this.horizonY - (GameCanvas.screenHeight * 2 - this.horizonY) * 2 / 3),
  };

 private short[] itemX = {0, 0, 0};
 private short[] itemY = {0, 0, 0};
 private short[] subItemX = {0, 0, 0};
 private short[] subItemY = {0, 0, 0};
 /**
  * These two fields describe the black intro band, whose top moves down by scrollStep while its
  * height shrinks by twice that, so the band closes evenly from both ends.
  */
 private short introOffset;
 private short introHeight;
 private byte scrollStep = 4;
 /**
  * A scroll cycle first moves the view down, while shiftDown is true, and then back up to 0.
  */
 private boolean shifting;
 private boolean shiftDown;
 /**
  * animTick counts from 0 to 10 and wraps, so countdown drops by one every 11 calls to tickTimers.
  */
 public byte animTick;
 public byte countdown;
 /**
  * This grows by one on each createEnemies call, which rebuilds the array to match.
  */
 private byte enemyCount;
 public short itemSpawnX;
 public short itemSpawnY;
 public boolean itemVisible;
 public short applesCaught;
 private byte maxLives = 5;
 public byte lives;
 /**
  * blinkOn hides the life boxes while it is false, and flashOn does the same for the combo
  * markers.
  */
 private boolean blinkOn;
 private boolean flashOn;
 private boolean animating;
 private byte animFrames;
 private byte animIndex;
 // Per-path offsets {dx, dy} for each animation frame
 private byte[][][] jumpPath = new byte[][][] {
    {
      {0, 6},
      {-4, 4},
      {-8, 2},
      {-12, 0},
      {-16, 2},
      {-20, 4},
      {-22, 6},
      {-24, 8},
      {-26, 10},
      {-28, 12},
    },
    {
      {0, 6},
      {-4, 2},
      {-8, -2},
      {-12, -6},
      {-16, -10},
      {-20, -8},
      {-22, -6},
      {-24, -4},
      {-26, -2},
      {-28, 0},
    },
    {
      {0, 6},
      {0, 0},
      {0, -4},
      {0, -8},
      {0, -6},
      {0, -4},
      {0, -2},
      {0, 0},
      {0, 2},
      {0, 4},
    },
    {
      {0, 6},
      {4, 2},
      {8, -2},
      {12, -6},
      {16, -10},
      {20, -8},
      {22, -6},
      {24, -4},
      {26, -2},
      {28, 0},
    },
    {
      {0, 6},
      {4, 4},
      {8, 2},
      {12, 0},
      {16, 2},
      {20, 4},
      {22, 6},
      {24, 8},
      {26, 10},
      {28, 12},
    },
  };
 /**
  * The number of trail paths (5): combo never goes above it, and reaching it enables key 4.
  */
 private byte comboLimit = (byte)this.jumpPath.length;
 private byte combo;
 public Image numberImage;
 /**
  * Source rectangles for the digits 0 to 9 in number.png; the widths differ, so renderHud advances
  * x by each digit's own width.
  */
 private short[][] digitBounds = new short[][] {
    {0, 0, 11, 8},
    {11, 0, 5, 8},
    {16, 0, 11, 8},
    {27, 0, 12, 8},
    {39, 0, 11, 8},
    {50, 0, 11, 8},
    {61, 0, 11, 8},
    {72, 0, 11, 8},
    {83, 0, 12, 8},
    {95, 0, 11, 8},
  };

 private Image titleImage;
 /**
  * Loads the five images, then builds the player and bird with this engine; Image.createImage
  * throws if a resource is missing, so construction fails.
  */
 public GameEngine(Font font) throws Exception {
  this.font = font;

  this.tkImage = Image.createImage("/tk.png");
  this.objsImage = Image.createImage("/objs.png");
  this.mapImage = Image.createImage("/map.png");
  this.numberImage = Image.createImage("/number.png");
  this.titleImage = Image.createImage("/st.png");
  this.player = new Trap(this);
  this.bird = new Bird(this);
 }

 /**
  * update calls this on every tick in states 1 and 2, so the player is made once, set to loop
  * forever (-1), and started only when it is not already STARTED. Any audio failure is swallowed
  * and the game continues silent.
  */
 void playMusic() {
  if (!GameCanvas.soundOn) return;
  try {
    if (this.music == null) {
      this.music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
      this.music.setLoopCount(-1);
    }
    if (this.music.getState() != Player.STARTED) this.music.start();
  }
  catch (Exception e) {}
 }

 /**
  * Stops without closing, so the next playMusic call reuses the same player.
  */
 void stopMusic() {
  try {
    if (this.music != null) this.music.stop();
  }
  catch (Exception e) {}
 }

 /**
  * Draws tkImage centred on the screen and writes the text at its top-left corner with a 3-pixel
  * inset; a 100x60 image on a 240x320 screen puts the text at (73, 133). Nothing is drawn when
  * tkImage is null.
  */
 void drawCenteredMessage(String text, Graphics g) {
  if (this.tkImage != null) {
    final int centerX = GameCanvas.screenWidth >> 1;
    final int centerY = GameCanvas.screenHeight >> 1;
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.drawImage(this.tkImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    final int halfImageWidth = this.tkImage.getWidth() >> 1;
    final int halfImageHeight = this.tkImage.getHeight() >> 1;
    
    final int textAreaWidth = halfImageWidth - 3; 
    final int textAreaHeight = halfImageHeight - 3; 
    final int textX = centerX - textAreaWidth;
    final int textY = centerY - textAreaHeight;

    g.setColor( 0x000000 );
    g.setFont( this.font );
    g.drawString( text, textX, textY, Graphics.LEFT | Graphics.TOP );
  }
 }

 /**
  * Returns displayScore, which is 0 after a reset and equals bestScore once the end state begins,
  * not the live score.
  */
 int getScore() {
  return this.displayScore;
 }

 void resetGame() {
  for(byte i = 0; i < this.cloudYs.length; ++i) {
   // Puts the cloud rows back at the same spacing that their initialiser gives.
   this.cloudYs[i] = (short)(this.horizonY - i * (GameCanvas.screenHeight * 2 - this.horizonY) / 3);
  }

  for(byte i = 0; i < this.itemX.length; ++i) {
   // Shifting nextInt right by one unsigned bit makes it non-negative, so the remainder is never
   // negative; with a 240 width and a 19-pixel sprite, x falls in -19..239, which lets an item
   // hang off the left edge.
   this.itemX[i] = (short) ((this.random.nextInt() >>> 1) % (GameCanvas.screenWidth +  this.spriteBounds[7][2]) -  this.spriteBounds[7][2]);
   if (i == 0) {
    // The first item sits 8 to 42 pixels below horizonY (0..34 plus 35/4), and each later one sits
    // 35 to 69 pixels below the one before, so the items always go downward.
    this.itemY[i] = (short) (this.horizonY + (this.random.nextInt() >>> 1) %  this.spriteBounds[7][3] +  this.spriteBounds[7][3] / 4);
   } else {
    this.itemY[i] = (short)(this.itemY[i - 1] + (this.random.nextInt() >>> 1) % this.spriteBounds[7][3] + this.spriteBounds[7][3]);
   }

   // Centres the row-8 sprite over its item: (32 - 19) / 2 = 6 pixels to the left, and 16 pixels
   // (half of row 8's width) above.
   this.subItemX[i] = (short)(this.itemX[i] - (this.spriteBounds[8][2] - this.spriteBounds[7][2]) / 2);
   this.subItemY[i] = (short)(this.itemY[i] - this.spriteBounds[8][2] / 2);
  }

  this.animating = false;
  this.score = 0;
  this.applesCaught = 0;
  this.lives = this.maxLives;
  this.combo = 0;
  this.scrollY = 0;
  this.player.reset();
  this.bird.respawn();
  // createEnemies increments before it allocates, so zeroing here makes every reset start with
  // exactly one enemy.
  this.enemyCount = 0;
  this.createEnemies();
  this.spawnItem();
  this.randomizeHillX();
  this.shifting = false;
  this.blinkOn = true;
  this.flashOn = true;
  this.displayScore = 0;
  this.finished = false;
  // Restarts from the intro's first phase.
  this.state = 1;
  this.phase = 0;
 }

 public void spawnItem() {
  // x falls between the side-column width (28) and screenWidth - 28 - 7 - 1, clear of both
  // columns; on a 240 width that is 28..204. y is one screen below the bottom, so the item only
  // shows while the view is scrolled down.
  this.itemSpawnX = (short)((this.random.nextInt() >>> 1) % (GameCanvas.screenWidth - this.spriteBounds[2][2] * 2 - this.itemBounds[10][2]) + this.spriteBounds[2][2]);
  this.itemSpawnY = (short)(GameCanvas.screenHeight * 2 - this.itemBounds[10][3]);
  this.itemVisible = true;
 }

 public void randomizeHillX() {
  // Gives x in -46..screenWidth-1, so the row-1 sprite can start partly off the left edge.
  this.hillX = (short)((this.random.nextInt() >>> 1) % (GameCanvas.screenWidth + this.spriteBounds[1][2]) - this.spriteBounds[1][2]);
 }

 // True when the centre of the first rectangle lies inside the second one
 private boolean centerInside(int px, int py, int pw, int ph, int rx, int ry, int rw, int rh) {
  // Only the first rectangle's centre is tested, and the edges count, so swapping the arguments
  // changes the result. With px=10 and pw=20 the centre is 20, which is inside a rectangle
  // starting at rx=20.
  boolean inside = false;
  if (px + pw / 2 >= rx && px + pw / 2 <= rx + rw && py + ph / 2 >= ry && py + ph / 2 <= ry + rh) {
   inside = true;
  }

  return inside;
 }

 /**
  * Each call adds one slot and replaces all enemies with freshly reset objects; every third index
  * (2, 5, 8, ...) gets type 1, so the third call yields the types 0, 0 and 1.
  */
 public void createEnemies() {
  ++this.enemyCount;
  this.enemies = new FallingObject[this.enemyCount];
  for(byte i = 0; i < this.enemyCount; ++i) {
   int type = 0;
   if ((i + 1) % 3 == 0) {
    type = 1;
   }

   this.enemies[i] = new FallingObject(this, (byte)type);
   this.enemies[i].reset();
  }
 }

 private void tickTimers() {
  if (this.animTick < 10) {
    ++this.animTick;
  } else {
   this.animTick = 0;
   if (this.countdown > 0) {
    --this.countdown;
   }

  }
 }

 /**
  * Music plays only in the intro and play states. wobbleItems runs in every state, before the
  * state step, so the background moves even on the end screens.
  */
 boolean update(GameCanvas cv) {
  if (this.state <= 2) {
    this.playMusic();
  } else {
    this.stopMusic();
  }

  this.wobbleItems();
  switch(this.state) {
   case 1:
    this.updateIntro();
    break;
   case 2:
    this.updateGame();
    break;
   case 3:
    this.updateEnd();
    break;
   case 4:
    this.updateDone();
  }

  // A repaint is requested on every call, whatever the state.
  cv.repaintAll();
  return this.finished;
 }

 /**
  * Nothing is drawn until both sheets exist.
  */
 void render(Graphics g) {
  if (this.objsImage != null && this.mapImage != null) {
   switch(this.state) {
    case 1:
     this.renderIntro(g);
     break;
    case 2:
     this.renderGame(g);
     break;
    case 3:
     this.renderEnd(g);
     break;
    case 4:
     this.renderDone(g);
   }

  }
 }

 /**
  * No key acts while on the rope; key 3 is ignored while a scroll cycle is running.
  */
 void handleKey(byte key) {
  if (this.player != null) {
   switch(key) {
    // Keys 0 and 1 are stored directly as the facing direction.
    case 0:
    case 1:
     if (!this.player.onRope) {
      this.player.direction = key;
      this.player.walking = true;
     }
     break;
    // A jump starts only from the ground, at jumpStartSpeed; holding the key does not restart it.
    case 2:
     if (!this.player.jumping && !this.player.onRope) {
      this.player.jumpSpeed = this.player.jumpStartSpeed;
      this.player.jumping = true;
     }
     break;
    // This only starts the downward half; updateGame reverses the scroll at the bottom and ends
    // the cycle at 0.
    case 3:
     if (!this.shifting && !this.player.onRope) {
      this.shiftDown = true;
      this.shifting = true;
     }
     break;
    case 4:
     // Spends a full combo for 100 points and sets onRope, which blocks movement keys and both
     // collision checks.
     if (this.combo == this.comboLimit && !this.player.jumping && !this.player.onRope && !this.shifting) {
      this.combo = 0;
      this.flashOn = true;
      this.score += 100;
      this.player.velocity = this.player.bungeeStartSpeed;
      this.player.bouncing = true;
      this.player.onRope = true;
     }
   }

  }
 }

 /**
  * Any release stops walking; frame 1 is restored only when neither jumping nor on the rope, so a
  * release in mid-air keeps the jump frame.
  */
 void releaseKey() {
  if (this.player != null) {
   if (this.player.walking) {
    this.player.walking = false;
   }

   if (!this.player.jumping && !this.player.onRope) {
    this.player.frame = 1;
   }
  }
 }

 /**
  * Phase 0 sets the band to cover the whole screen; phase 1 shrinks it by 8 per tick and switches
  * to play once the height is no longer positive, which takes 40 ticks on a 320-pixel screen.
  */
 private void updateIntro() {
  switch(this.phase) {
   case 0:
    this.introOffset = 0;
    this.introHeight = (short)GameCanvas.screenHeight;
    ++this.phase;
    break;
   case 1:
    if (this.introHeight > 0) {
     this.introOffset += this.scrollStep;
     this.introHeight -= this.scrollStep * 2;
    } else {
     ++this.state;
     this.phase = 0;
    }
  }

 }

 /**
  * Phase 0 shows only the title on black. Phase 1 draws the live scene, then redraws the black
  * band and the title clipped to that band, so the title is cut away as the band closes toward the
  * middle.
  */
 private void renderIntro(Graphics g) {
  if (this.titleImage != null) {
   switch(this.phase) {
    case 0:
     if (this.titleImage != null) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor( 0x000000 );
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.titleImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
     }
     break;
    case 1:
     this.renderSky(g);
     this.player.draw(g);
     this.renderGround(g);
     this.renderHud(g);
     g.setClip(0, this.introOffset, GameCanvas.screenWidth, this.introHeight);
     g.setColor( 0x000000 );
     g.fillRect(0, this.introOffset, GameCanvas.screenWidth, this.introHeight);
     g.drawImage(this.titleImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
   }

  }
 }

 /**
  * Phase 0 waits one tick. Phase 1 runs, in order, the timers, the trail, the player, the enemies
  * with their contacts, the bird, the scroll and the flag toggles.
  */
 private void updateGame() {
  switch(this.phase) {
   case 0:
    ++this.phase;
    break;
   case 1:
    this.tickTimers();
    this.advanceAnimation();
    this.player.update();

    byte i;
    for(i = 0; i < this.enemyCount; ++i) {
     this.enemies[i].update();
     // The player's centre is tested inside each active enemy, using sizes from itemBounds for the
     // current frames; no contact is checked while on the rope.
     if (!this.player.onRope && this.enemies[i].active && this.centerInside(this.player.x, this.player.y, this.itemBounds[this.player.frame][2], this.itemBounds[this.player.frame][3], this.enemies[i].xPos, this.enemies[i].yPos, this.itemBounds[this.enemies[i].spriteIndex][2], this.itemBounds[this.enemies[i].spriteIndex][3])) {
      // A contact is a catch only while jumping, not steering sideways and with jumpSpeed not
      // negative. Any other contact costs a life and resets combo, unless the player is already
      // waiting.
      if (this.player.jumping && !this.player.walking && this.player.jumpSpeed >= 0) {
       if (this.combo < this.comboLimit) {
        ++this.combo;
       }

       // Resetting the enemy after the hit recycles it, so the enemy count stays the same.
       this.score += 10;
       this.enemies[i].active = false;
       this.enemies[i].reset();
      } else if (!this.player.waiting) {
       // startAnimation reads combo, so it must run before combo is cleared; the trail shows one
       // more path than the combo that was lost.
       this.startAnimation();
       this.combo = 0;
       if (this.lives > 0) {
        --this.lives;
       }

       // The player is held for 3 countdown steps, that is 33 ticks of tickTimers.
       this.countdown = 3;
       this.player.waiting = true;
       this.enemies[i].active = false;
       this.enemies[i].reset();
      }
     }
    }

    this.bird.update();
    // Tests the bird's centre against the player, the reverse of the enemy test. Variant 0
    // adds a life up to maxLives, variant 1 holds the player waiting for 8 counts; any contact
    // respawns it.
    if (!this.player.onRope && this.lives > 0 && this.bird.active && this.centerInside(this.bird.x, this.bird.y, this.itemBounds[this.bird.kind][2], this.itemBounds[this.bird.kind][3], this.player.x, this.player.y, this.itemBounds[this.player.frame][2], this.itemBounds[this.player.frame][3])) {
     switch(this.bird.variant) {
      case 0:
       if (this.lives < this.maxLives) {
        this.blinkOn = true;
        ++this.lives;
       }
       break;
      case 1:
       this.countdown = 8;
       this.player.waiting = true;
       break;
      default:
       break;
     }
     this.bird.respawn();
    }

    // The view moves down 8 per tick until scrollY is at or below -(screenHeight + 10), for
    // example -336 after 42 ticks on a 320 screen. It then spawns a new item and climbs back,
    // clamped at 0.
    if (this.shifting) {
     if (this.shiftDown) {
      this.scrollY = (short)(this.scrollY - 8);
      if (this.scrollY <= -GameCanvas.screenHeight - this.itemBounds[10][3]) {
       this.spawnItem();
       this.shiftDown = false;
      }
     } else {
      this.scrollY = (short)(this.scrollY + 8);
      if (this.scrollY >= 0) {
       this.scrollY = 0;
       this.shifting = false;
      }
     }
    }

    // At one life or fewer the life boxes flash, because blinkOn flips on every tick.
    if (this.lives <= 1) {
     this.blinkOn = !this.blinkOn;
    }

    // The combo markers flash only while combo is full; at any other time flashOn is forced back
    // on so that they show steadily.
    if (this.combo == this.comboLimit) {
     this.flashOn = !this.flashOn;
    } else if (!this.flashOn) {
     this.flashOn = true;
    }
    break;
   default:
    return;
  }

 }

 /**
  * Draws back to front: sky and bird, then the enemies, then the ground, trail and player in an
  * order that depends on the rope frame, and the HUD on top.
  */
 private void renderGame(Graphics g) {
  this.renderSky(g);
  this.bird.draw(g);

  for(byte i = 0; i < this.enemyCount; ++i) {
   this.enemies[i].draw(g);
  }

  // Ground is drawn first only while on the rope on frame 3, so the jump sprites and player show
  // over it; otherwise the ground covers them.
  if (this.player.onRope && this.player.frame == 3) {
   this.renderGround(g);
   this.renderJump(g);
   this.player.draw(g);
  } else {
   this.renderJump(g);
   this.player.draw(g);
   this.renderGround(g);
  }

  this.renderHud(g);
 }

 /**
  * Phase 0 records the best score and copies it to displayScore; phase 1 shows the first screen
  * for 2 countdown steps; phase 2 counts from 9 and then sets finished. Each phase checks
  * countdown before ticking, so a step ends on the tick after countdown reaches 0.
  */
 private void updateEnd() {
  switch(this.phase) {
   case 0:
    this.countdown = 2;
    if (this.bestScore < this.score) {
     this.bestScore = this.score;
    }

    this.displayScore = this.bestScore;
    ++this.phase;
    break;
   case 1:
    if (this.countdown == 0) {
     this.countdown = 9;
     ++this.phase;
    }

    this.tickTimers();
    break;
   case 2:
    if (this.countdown == 0) {
     this.finished = true;
    }

    this.tickTimers();
  }

 }

 /**
  * The first two phases show the game-over text in the tkImage box; phase 2 shows the best score
  * heading and value in bigFont, and the prompt with the remaining countdown appended.
  */
 private void renderEnd(Graphics g) {
  this.renderSky(g);
  this.renderGround(g);
  this.renderHud(g);
  if (this.phase < 2) {
   this.drawCenteredMessage("游戏结束", g);
  } else {
   g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   g.setFont(this.bigFont);
   g.setColor( 0x000000 );
   g.drawString("最高得分", GameCanvas.screenWidth / 2, this.bigFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
   g.drawString(String.valueOf(this.bestScore), GameCanvas.screenWidth / 2, this.bigFont.getHeight() * 5 / 2, Graphics.TOP | Graphics.HCENTER);
   g.setFont(this.font);
   g.drawString("按任意数字键继续" + this.countdown, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - this.font.getHeight() * 5 / 4, Graphics.TOP | Graphics.HCENTER);
  }

 }

 /**
  * State 4 does nothing on its own, so update only wobbles the background and repaints.
  */
 private void updateDone() {
 }

 private void renderDone(Graphics g) {
 }

 /**
  * Each cloud row slides down 16 per tick and jumps back to horizonY once it reaches twice the
  * screen height.
  */
 private void wobbleItems() {
  for(byte i = 0; i < this.cloudYs.length; ++i) {
   if (this.cloudYs[i] < GameCanvas.screenHeight * 2) {
    this.cloudYs[i] = (short)(this.cloudYs[i] + 16);
   } else {
    this.cloudYs[i] = this.horizonY;
   }
  }

  for(byte i = 0; i < this.subItemX.length; ++i) {
   // Each companion sprite is recomputed from its fixed item on every tick and then moved 2 pixels
   // up or down at random, so it jitters in place instead of drifting.
   this.subItemY[i] = (short)(this.itemY[i] - this.spriteBounds[8][2] / 2);
   if ((this.random.nextInt() >>> 1) % 2 == 0) {
    this.subItemY[i] = (short)(this.subItemY[i] - 2);
   } else {
    this.subItemY[i] = (short)(this.subItemY[i] + 2);
   }
  }

 }

 /**
  * Shows combo + 1 trail paths, capped at the number of paths; a combo of 2 draws paths 0, 1 and
  * 2.
  */
 private void startAnimation() {
  this.animIndex = 0;
  this.animFrames = (byte)(this.combo + 1);
  if (this.animFrames > this.comboLimit) {
   this.animFrames = this.comboLimit;
  }

  this.animating = true;
 }

 /**
  * Always shows all five paths.
  */
 public void startFullAnimation() {
  this.animIndex = 0;
  this.animFrames = this.comboLimit;
  this.animating = true;
 }

 /**
  * The index runs from 0 to 9, the last frame of a path, and the trail stops on the tick after
  * frame 9 has been reached.
  */
 private void advanceAnimation() {
  if (this.animating) {
   if (this.animIndex >= 0 && this.animIndex < this.jumpPath[0].length - 1) {
    ++this.animIndex;
   } else {
    this.animating = false;
   }
  }
 }

 /**
  * Each shown path i is drawn at the player's position plus jumpPath[i][animIndex]; at index 4 the
  * paths 0, 1 and 2 sit at (-16, 2), (-16, -10) and (0, -6). The scroll offset is added only when
  * the player is off the rope.
  */
 private void renderJump(Graphics g) {
  if (this.animating) {
   if (this.animIndex >= 0 && this.animIndex < this.jumpPath[0].length) for (byte i = 0; i < this.animFrames; ++i) {
    short x = (short)(this.player.x + this.jumpPath[i][this.animIndex][0]);
    short y = (short)(this.player.y + this.jumpPath[i][this.animIndex][1]);
    if (!this.player.onRope) {
     y = (short)(y + this.scrollY);
    }

    g.setClip(x, y, this.itemBounds[4][2], this.itemBounds[4][3]);
    if (i <= 2) {
      g.drawImage(this.objsImage, x - this.itemBounds[4][0], y - this.itemBounds[4][1], Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(this.objsImage, x - this.itemBoundsAlt[4][0], y - this.itemBoundsAlt[4][1], Graphics.TOP | Graphics.LEFT);
    }
   }

  }
 }

 /**
  * Fills the sky, then four bands at the top of the world sized 7, 16, 21 and 18 parts of 128 of
  * the screen height (17, 40, 52 and 45 on a 320 screen), each moved by scrollY. Every layer is
  * drawn only when part of it lies between 0 and the screen height.
  */
 private void renderSky(Graphics g) {
  if (this.mapImage != null) {
   g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   g.setColor( 0xCEF1FF );
   g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   byte h = (byte)(7 * GameCanvas.screenHeight / 128);
   short y = this.scrollY;
   if (y + h > 0 && y < GameCanvas.screenHeight) {
      g.setColor( 0x28AEFF );
      g.fillRect(0, y, GameCanvas.screenWidth, h);
   }

   y = (short)(y + h);
   h = (byte)(16 * GameCanvas.screenHeight / 128);
   if (y + h > 0 && y < GameCanvas.screenHeight) {
      g.setColor( 0x36BBFF );
      g.fillRect(0, y, GameCanvas.screenWidth, h);
   }

   y = (short)(y + h);
   h = (byte)(21 * GameCanvas.screenHeight / 128);
   if (y + h > 0 && y < GameCanvas.screenHeight) {
      g.setColor( 0x6BD6FF );
      g.fillRect(0, y, GameCanvas.screenWidth, h);
   }

   y = (short)(y + h);
   h = (byte)(18 * GameCanvas.screenHeight / 128);
   if (y + h > 0 && y < GameCanvas.screenHeight) {
      g.setColor( 0xA5E6FF );
      g.fillRect(0, y, GameCanvas.screenWidth, h);
   }

   y = (short)(this.scrollY + this.hillOffset);
   if (y + this.spriteBounds[1][3] > 0 && y < GameCanvas.screenHeight) {
      g.setClip(this.hillX, y, this.spriteBounds[1][2], this.spriteBounds[1][3]);
      g.drawImage(this.mapImage, this.hillX - this.spriteBounds[1][0], y - this.spriteBounds[1][1], Graphics.TOP | Graphics.LEFT);
   }

   byte i;
   // Column count is screenWidth / 23 plus one, so the last tile covers the right edge; each
   // column also tiles row 5 from horizonY down to twice the screen height.
   for(i = 0; i <= GameCanvas.screenWidth / this.spriteBounds[5][2]; ++i) {
    y = (short)(this.scrollY + this.cloudBaseY);
    short left = (short)(i * this.spriteBounds[4][2]);
    if (y + this.spriteBounds[4][3] > 0 && y < GameCanvas.screenHeight) {
       g.setClip(left, y, this.spriteBounds[4][2], this.spriteBounds[4][3]);
       g.drawImage(this.mapImage, left - this.spriteBounds[4][0], y - this.spriteBounds[4][1], Graphics.TOP | Graphics.LEFT);
    }

    for(byte j = 0; j <= (GameCanvas.screenHeight * 2 - this.horizonY) / this.spriteBounds[5][3]; ++j) {
     y = (short)(this.scrollY + this.horizonY + j * this.spriteBounds[5][3]);
     if (y + this.spriteBounds[5][3] > 0 && y < GameCanvas.screenHeight) {
        g.setClip(left, y, this.spriteBounds[5][2], this.spriteBounds[5][3]);
        g.drawImage(this.mapImage, left - this.spriteBounds[5][0], y - this.spriteBounds[5][1], Graphics.TOP | Graphics.LEFT);
     }
    }
   }

   for(i = 0; i < this.cloudYs.length; ++i) {
    y = (short)(this.scrollY + this.cloudYs[i]);
    if (y + this.spriteBounds[6][3] > 0 && y < GameCanvas.screenHeight) {
      g.setClip(this.centerX, y, this.spriteBounds[6][2], this.spriteBounds[6][3]);
      g.drawImage(this.mapImage, this.centerX - this.spriteBounds[6][0], y - this.spriteBounds[6][1], Graphics.TOP | Graphics.LEFT);
    }
   }

   // The companion sprite is drawn only when its item passes the visibility test.
   for(i = 0; i < this.itemX.length; ++i) {
    y = (short)(this.scrollY + this.itemY[i]);
    if (y + this.spriteBounds[7][3] > 0 && y < GameCanvas.screenHeight) {
       g.setClip(this.itemX[i], y, this.spriteBounds[7][2], this.spriteBounds[7][3]);
       g.drawImage(this.mapImage, this.itemX[i] - this.spriteBounds[7][0], y - this.spriteBounds[7][1], Graphics.TOP | Graphics.LEFT);
       y = (short)(this.scrollY + this.subItemY[i]);
       g.setClip(this.subItemX[i], y, this.spriteBounds[8][2], this.spriteBounds[8][3]);
       g.drawImage(this.mapImage, this.subItemX[i] - this.spriteBounds[8][0], y - this.spriteBounds[8][1], Graphics.TOP | Graphics.LEFT);
    }
   }

   if (this.itemVisible) {
    y = (short)(this.scrollY + this.itemSpawnY);
    if (y + this.itemBounds[10][3] > 0 && y < GameCanvas.screenHeight) {
      g.setClip(this.itemSpawnX, y, this.itemBounds[10][2], this.itemBounds[10][3]);
      g.drawImage(this.objsImage, this.itemSpawnX - this.itemBounds[10][0], y - this.itemBounds[10][1], Graphics.TOP | Graphics.LEFT);
    }
   }

   // Tiles 2 + screenHeight/53 sprites of row 2 down each side from rightSideBaseY, enough to
   // cover the screen plus the scrolled part below it.
   for(i = 0; i <= 2 + GameCanvas.screenHeight / this.spriteBounds[2][3]; ++i) {
    y = (short)(this.scrollY + this.rightSideBaseY + i * this.spriteBounds[2][3]);
    if (y + this.spriteBounds[2][3] > 0 && y < GameCanvas.screenHeight) {
     short x = (short)(GameCanvas.screenWidth - this.spriteBounds[2][2]);
     g.setClip(x, y, this.spriteBounds[2][2], this.spriteBounds[2][3]);
     g.drawImage(this.mapImage, x - this.spriteBoundsWide[2][0], y - this.spriteBoundsWide[2][1], Graphics.TOP | Graphics.LEFT);
     g.setClip(0, y, this.spriteBounds[2][2], this.spriteBounds[2][3]);
     g.drawImage(this.mapImage, 0 - this.spriteBounds[2][0], y - this.spriteBounds[2][1], Graphics.TOP | Graphics.LEFT);
    }
   }

  }
 }

 /**
  * Tiles row 0 across the width, with one extra tile for the remainder, only when the ground row
  * is on screen.
  */
 private void renderGround(Graphics g) {
  if (this.mapImage != null) {
   short y = (short)(this.scrollY + this.groundY);
   if (y + this.spriteBounds[0][3] > 0 && y < GameCanvas.screenHeight) for(byte i = 0; i < GameCanvas.screenWidth / this.spriteBounds[0][2] + 1; ++i) {
    short x = (short)(i * this.spriteBounds[0][2]);
    g.setClip(x, y, this.spriteBounds[0][2], this.spriteBounds[0][3]);
    g.drawImage(this.mapImage, x - this.spriteBounds[0][0], y - this.spriteBounds[0][1], Graphics.TOP | Graphics.LEFT);
   }

  }
 }

 /**
  * First tiles the row-3 side columns the same way renderSky tiles row 2, then draws the lives,
  * the score and the combo markers over the top half.
  */
 private void renderHud(Graphics g) {
  if (this.mapImage != null) {
   short x = 1;

   byte i;
   for(i = 0; i <= 2 + GameCanvas.screenHeight / this.spriteBounds[3][3]; ++i) {
    short y = (short)(this.scrollY + this.leftSideBaseY + i * this.spriteBounds[3][3]);
    if (y + this.spriteBounds[3][3] > 0 && y < GameCanvas.screenHeight) {
     x = (short)(GameCanvas.screenWidth - this.spriteBounds[3][2]);
     g.setClip(x, y, this.spriteBounds[3][2], this.spriteBounds[3][3]);
     g.drawImage(this.mapImage, x - this.spriteBoundsWide[3][0], y - this.spriteBoundsWide[3][1], Graphics.TOP | Graphics.LEFT);
     g.setClip(0, y, this.spriteBounds[3][2], this.spriteBounds[3][3]);
     g.drawImage(this.mapImage, 0 - this.spriteBounds[3][0], y - this.spriteBounds[3][1], Graphics.TOP | Graphics.LEFT);
    }
   }

   g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
   // Life boxes are squares a 1/18 of the width across (13 on a 240 width), placed from the right
   // edge at 240 - (i+1)*15; all five are outlined, and only the remaining lives are filled red.
   short w = (short)(GameCanvas.screenWidth / 18);
   short ypos = 1;
   byte h = (byte)w;
   if (this.blinkOn) for(i = 0; i < this.maxLives; ++i) {
     x = (short)(GameCanvas.screenWidth - (i + 1) * (w + 2));
     if (i < this.lives) {
          g.setColor( 0xFF0000 );
          g.fillRect(x, ypos, w, h);
      }

      g.setColor( 0x000000 );
      g.drawRect(x, ypos, w, h);
   }

   // Score is drawn digit by digit from the number strip
   String str = String.valueOf(this.score);
   x = 2;
   ypos = 1;

   for(i = 0; i < str.length(); ++i) {
    // Each character of the score is one digit and is used directly as the row in digitBounds.
    short digit = (short)Integer.parseInt(String.valueOf(str.charAt(i)));
    g.setClip(x, ypos, this.digitBounds[digit][2], this.digitBounds[digit][3]);
    g.drawImage(this.numberImage, x - this.digitBounds[digit][0], ypos - this.digitBounds[digit][1], Graphics.TOP | Graphics.LEFT);
    x = (short)(x + this.digitBounds[digit][2]);
   }

   // Combo markers line up from the right, just under the life boxes at y = 1 + h*3/2, which is 20
   // when h is 13.
   if (this.flashOn) for(i = 0; i < this.combo; ++i) {
      x = (short)(GameCanvas.screenWidth - (i + 1) * (this.itemBounds[13][2] + 2));
      ypos = (byte)(1 + h * 3 / 2);
      g.setClip(x, ypos, this.itemBounds[13][2], this.itemBounds[13][3]);
      g.drawImage(this.objsImage, x - this.itemBounds[13][0], ypos - this.itemBounds[13][1], Graphics.TOP | Graphics.LEFT);
   }

  }
 }
}
