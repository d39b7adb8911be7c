/*
 * Runs a canvas-based game shell around a game engine object: a splash sequence, a popup menu, key
 * settings, a score form and a ten-entry ranking table. A thread started in the constructor loops
 * in run and calls tick once per frame. Each tick advances the screen named by the field screen.
 * paint draws that same screen and keyPressed routes input to it. Menu choices come back from
 * handleMenuKey as the 1-based values NEW_GAME to EXIT, and keyPressed acts on them. Frames
 * advance only while gameState is RUN and the menu is closed. Key bindings, the sound flag, the
 * nickname and the ranking are read from a record store at construction and written back as one
 * record by saveRecords.
 */
package MidaTo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas
  extends Canvas
  implements Runnable, CommandListener
{
  public static final int NEW_GAME = 1;
  public static final int SETTINGS = 2;
  public static final int HELP = 3;
  public static final int RANKING = 4;
  public static final int EXIT = 5;
  /**
   * Menu titles; position i is returned as item i + 1, which matches the constants NEW_GAME
   * through EXIT.
   */
  private String[] ttl = { "新游戏", "设置", "帮助", "排行榜", "退出" };
  /**
   * Key code bound to each game action. The index is the action number passed to the engine's
   * handleKey, and txt holds the label for the same index. Settings editing overwrites entries,
   * and the array is persisted.
   */
  private int[] key = { L, R, U, D, '1' };
  private String[] txt = { "向左", "向右", "起跳", "查看", "蹦极" };
  private int idle = 0;
  /**
   * Record store name used by both loadRecords and saveRecords.
   */
  private String rms_name = "rsCa";
  private GameEngine gs;
  /**
   * Parallel ranking arrays. An empty name marks an unused slot, and insertScore keeps used slots
   * first in descending score order.
   */
  private int[] score = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private String[] name = { "", "", "", "", "", "", "", "", "", "" };
  private Image tileImage;
  private Image iconImage;
  private Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // screen ids
  private final int MENU = 21;
  private final int GUI = 22;
  private final int ST = 23;
  /**
   * Current screen: MENU, GUI or ST, or one of NEW_GAME, SETTINGS and RANKING, whose values 1, 2
   * and 4 sit apart from 21 to 23.
   */
  private int screen;
  /**
   * Screen to return to when settings or ranking is left.
   */
  private int prevScreen;
  /**
   * Row cursor and first visible row, shared by the settings and ranking screens; openSettings
   * resets both and submitScore resets scrollTop.
   */
  private short selectedRow = 0;
  private short scrollTop = 0;
  private boolean editing = false;
  public static boolean soundOn = true;
  private Command okCommand;
  private Command backCommand;
  private Command forwardCommand;
  private Command doneCommand;
  private Command changeCommand;
  private Command finishCommand;
  private TextField nameField;
  private int rankCount = 0;
  private int lastScore = 0;
  private String[] columnTitles = { "昵称", "积分", "排名" };
  private String settingsTitle = "键盘配置";
  private Image splashImage = null;
  /**
   * Splash frames left. At the 50 ms frame delay, 60 frames last about three seconds.
   */
  private int splashCountdown = 60;
  private Thread thread = null;
  /**
   * Values of gameState. run keeps looping until QUIT, and tick is called only in RUN.
   */
  public static final byte STOP = 0;
  public static final byte RUN = 1;
  public static final byte PAUSE = 2;
  public static final byte RDY = 3;
  public static final byte RESUME = 4;
  public static final byte QUIT = 5;
  /**
   * Defaults for the canvas size; the constructor replaces both with getWidth and getHeight.
   */
  public static int W = 162;
  public static int H = 180;
  public static int screenWidth;
  public static int screenHeight;
  public static final int U = -1;
  public static final int D = -2;
  public static final int L = -3;
  public static final int R = -4;
  public static final int O = -5;
  public static final int LSK = -6;
  public static final int F = -7;
  public static final int KEY_E = 'e';
  public static final int KEY_F = 'f';
  private byte gameState;
  /**
   * Target milliseconds per frame in run; a value of zero or less ends the loop.
   */
  private int frameDelay;
  /**
   * Set while the canvas is not shown; run then only sleeps.
   */
  private boolean hidden;
  private CatMID midlet;
  private int menuX;
  private int menuY;
  private int menuW;
  private int menuH;
  private int iconSize;
  static final int MI_NEW_GAME = 0;
  static final int MI_SETTINGS = 1;
  static final int MI_HELP = 2;
  static final int MI_RANKING = 3;
  static final int MI_EXIT = 4;
  private int itemHeight;
  private int menuIndex = 0;
  /**
   * Per-frame horizontal shift of the selection arrows, walked in a cycle by animateArrow.
   */
  private int[] arrowOffsets = { 0, -1, -2, -3, -4, -3, -2, -1, 0 };
  private int arrowFrame = 0;
  private boolean menuOpen = false;
  private boolean showPauseIcon = true;
  /**
   * Makes the next repaintMenu cover the whole canvas instead of just the menu box.
   */
  private boolean fullRepaint = true;
  
  /**
   * After the menu opens or closes, the whole canvas is redrawn once so pixels outside the box are
   * refreshed. Later frames redraw only the menu rectangle while the arrows animate.
   */
  void repaintMenu()
  {
    if (this.fullRepaint)
    {
      repaint(0, 0, W, H);
      this.fullRepaint = false;
    }
    else
    {
      repaint(this.menuX, this.menuY, this.menuW, this.menuH);
    }
  }
  
  /**
   * Sizes and centres the popup menu from the font and icon strip. It needs iconImage loaded, so
   * it runs from loadResources. Until then menuH stays 0, which keeps run and dispatchMenuKey away
   * from the menu.
   */
  private void initMenu()
  {
    this.iconSize = this.iconImage.getHeight();
    int widest = 0;
    for (int item = 0; item < this.ttl.length; item++)
    {
      int width = 0;
      if (this.ttl[item].length() > 0) {
        width = this.f.stringWidth(this.ttl[item]);
      }
      if (widest < width) {
        widest = width;
      }
    }
    // Room for the widest title plus an arrow icon and an 8 px gap on each side. Example: a 48 px
    // title and 9 px icons give 48 + 34 + 2 = 84.
    this.menuW = (widest + (this.iconSize + 8) * 2 + 2);
    this.itemHeight = (this.f.getHeight() + 6);
    this.menuH = (this.itemHeight * this.ttl.length + 4);
    // Shift binds looser than minus, so this is (W-menuW)/2, which centres the menu.
    this.menuX = (W - this.menuW >> 1);
    this.menuY = (H - this.menuH >> 1);
    // commandAction forwards these two commands to keyPressed as LSK and F.
    this.backCommand = new Command("<<<", Command.ITEM, 1);
    this.forwardCommand = new Command(">>>", Command.STOP, 1);
    setMenuCommands(true);
    setCommandListener(this);
  }
  
  private void setMenuCommands(boolean show)
  {
    if (show)
    {
      addCommand(this.backCommand);
      addCommand(this.forwardCommand);
    }
    else
    {
      removeCommand(this.backCommand);
      removeCommand(this.forwardCommand);
    }
  }
  
  // Opens or closes the menu; on closing returns the chosen item (1-based).
  private int toggleMenu()
  {
    this.fullRepaint = true;
    if (this.menuOpen)
    {
      this.menuOpen = false;
      return this.menuIndex + 1;
    }
    this.menuOpen = true;
    return -1;
  }
  
  /**
   * Wraps from the first item to the last; menuNext wraps from the last back to the first.
   */
  private void menuPrev()
  {
    this.menuIndex -= 1;
    if (this.menuIndex < 0) {
      this.menuIndex = (this.ttl.length - 1);
    }
  }
  
  private void menuNext()
  {
    this.menuIndex += 1;
    if (this.menuIndex >= this.ttl.length) {
      this.menuIndex = 0;
    }
  }
  
  /**
   * Only steps while the menu is open; after the last offset it restarts at frame 0.
   */
  private void animateArrow()
  {
    if (!this.menuOpen) {
      return;
    }
    if (this.arrowFrame + 1 < this.arrowOffsets.length) {
      this.arrowFrame += 1;
    } else {
      this.arrowFrame = 0;
    }
  }
  
  /**
   * Returns 0 when the menu is closed and the key was not used. Returns -1 when the menu consumed
   * the key. Returns 1 to 5 when LSK or O closes an open menu on item menuIndex.
   */
  private int handleMenuKey(int keyCode)
  {
    switch (keyCode)
    {
    // F only opens or closes the menu; closing with it selects nothing. LSK and O close the menu
    // and select.
    case F: 
      toggleMenu();
      return -1;
    case LSK: 
      if (this.menuOpen) {
        return toggleMenu();
      }
      break;
    case O: 
      if (this.menuOpen) {
        return toggleMenu();
      }
      break;
    case D: 
      if (this.menuOpen)
      {
        menuNext();
        return -1;
      }
      break;
    case U: 
      if (this.menuOpen)
      {
        menuPrev();
        return -1;
      }
      break;
    }
    return this.menuOpen ? -1 : 0;
  }
  
  /**
   * iconImage is a horizontal strip of square frames, iconSize wide each. Clipping to one cell and
   * shifting the image left by frame * iconSize shows only that frame. The clip is then reset to
   * the full canvas.
   */
  private void drawIcon(Graphics g, int x, int y, int frame)
  {
    g.setClip(x, y, this.iconSize, this.iconSize);
    g.drawImage(this.iconImage, x - frame * this.iconSize, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, W, H);
  }
  
  /**
   * With the menu closed, only corner icons are drawn. Bottom right gets frame 2; bottom left gets
   * frame 3 while running (if showPauseIcon) or frame 0 when stopped or paused. With the menu
   * open, the box is drawn with one button per title and the current one highlighted.
   */
  private void drawMenu(Graphics g, int state)
  {
    int rightX = W - this.iconSize;
    int bottomY = H - this.iconSize;
    if (!this.menuOpen)
    {
      drawIcon(g, rightX, bottomY, 2);
      switch (state)
      {
      case RUN: 
        if (this.showPauseIcon) {
          drawIcon(g, 1, bottomY, 3);
        }
        break;
      case STOP: 
      case PAUSE: 
        drawIcon(g, 1, bottomY, 0);
      }
    }
    else
    {
      drawIcon(g, 1, bottomY, 0);
      if (this.screen != MENU) {
        drawIcon(g, rightX, bottomY, 1);
      }
      g.setClip(0, 0, W, H);
      g.setColor(4144959);
      g.fillRect(this.menuX + 2, this.menuY + 2, this.menuW - 2, this.menuH - 2);
      g.setColor(0);
      g.drawRect(this.menuX, this.menuY, this.menuW - 3, this.menuH - 3);
      int itemX = this.menuX + 1;
      int itemY = this.menuY + 1;
      g.setFont(this.f);
      for (int item = 0; item < this.ttl.length; item++)
      {
        drawMenuItem(itemX, itemY, this.menuW - 4, this.itemHeight, g, item == this.menuIndex, this.ttl[item]);
        itemY += this.itemHeight;
      }
    }
  }
  
  /**
   * The selected item gets its colour and an arrow icon on each side of the centred title. Offsets
   * run 0 to -4, so the left arrow moves left and the right one, which subtracts the offset, moves
   * right by the same amount.
   */
  private void drawMenuItem(int x, int y, int width, int height, Graphics g, boolean selected, String title)
  {
    int color = -1;
    if (selected) {
      color = 16711680;
    } else {
      color = 0;
    }
    drawButton(x, y, width, height, g, title, color, selected);
    if (selected)
    {
      int textWidth = this.f.stringWidth(title);
      int leftArrowX = x + (width - textWidth >> 1) - this.iconSize - 2 + this.arrowOffsets[this.arrowFrame];
      int arrowY = y + (height >> 1) - (this.iconSize >> 1);
      drawIcon(g, leftArrowX, arrowY, 4);
      drawIcon(g, x + (width - textWidth >> 1) + textWidth + 2 - this.arrowOffsets[this.arrowFrame], arrowY, 4);
    }
  }
  
  /**
   * True when the current clip starts at the menu box corner, as it does during a partial menu
   * repaint.
   */
  boolean isMenuClip(Graphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    if ((clipX == this.menuX) && (clipY == this.menuY)) {
      return true;
    }
    return false;
  }
  
  void showScreen(Displayable displayable)
  {
    Display.getDisplay(this.midlet).setCurrent(displayable);
  }
  
  /**
   * Frame loop. Each pass animates the open menu and ticks the game only when the menu is closed
   * and gameState is RUN. It then sleeps off the rest of frameDelay. Exceptions from a frame are
   * printed and the loop continues.
   */
  public void run()
  {
    long frameStart = System.currentTimeMillis();
    
    while (this.gameState != QUIT) {
      try
      {
        if (this.hidden)
        {
          Thread.sleep(10L);
          continue;
        }
        // menuH stays 0 until initMenu runs, so no menu work happens during the splash.
        if (this.menuH > 0)
        {
          if (this.menuOpen)
          {
            animateArrow();
            repaintMenu();
          }
          else if (this.fullRepaint)
          {
            repaintMenu();
          }
        }
        if ((this.menuH <= 0) || (!this.menuOpen))
        {
          // Not running: idle for one frame delay without ticking and without touching frameStart.
          if (this.gameState != RUN)
          {
            if (this.frameDelay > 0) {
              Thread.sleep(this.frameDelay);
            } else {
              Thread.sleep(50L);
            }
            continue;
          }
          tick();
        }
        if (this.frameDelay > 0)
        {
          // Pads each frame to frameDelay, measured from the end of the previous frame. Example: a
          // 50 ms delay and a 20 ms tick give a 30 ms sleep.
          long now = System.currentTimeMillis();
          if (now - frameStart < this.frameDelay) {
            Thread.sleep(this.frameDelay - (now - frameStart));
          }
          frameStart = System.currentTimeMillis();
        }
        else
        {
          this.gameState = QUIT;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    this.thread = null;
  }
  
  /**
   * Only moves STOP to RUN and returns whether the state changed; resume, stopGame and pause
   * follow the same pattern.
   */
  private boolean begin()
  {
    if (this.gameState != STOP) {
      return false;
    }
    this.gameState = RUN;
    return true;
  }
  
  /**
   * Until initMenu has run, every key is reported as not consumed.
   */
  private int dispatchMenuKey(int keyCode)
  {
    if (this.menuH <= 0) {
      return 0;
    }
    return handleMenuKey(keyCode);
  }
  
  /**
   * Transition table: STOP is allowed from RUN or PAUSE, PAUSE from RUN, RDY from STOP and RESUME
   * from PAUSE. Any other target is always allowed.
   */
  private boolean isStateAllowed(byte state)
  {
    switch (state)
    {
    case STOP: 
      if ((this.gameState != RUN) && (this.gameState != PAUSE)) {
        return false;
      }
      break;
    case PAUSE: 
      if (this.gameState != RUN) {
        return false;
      }
      break;
    case RDY: 
      if (this.gameState != STOP) {
        return false;
      }
      break;
    case RESUME: 
      if (this.gameState != PAUSE) {
        return false;
      }
      break;
    }
    return true;
  }
  
  private boolean resume()
  {
    if (this.gameState != PAUSE) {
      return false;
    }
    this.gameState = RUN;
    return true;
  }
  
  private boolean stopGame()
  {
    if (this.gameState == STOP) {
      return false;
    }
    this.gameState = STOP;
    return true;
  }
  
  private boolean pause()
  {
    if (this.gameState != RUN) {
      return false;
    }
    this.gameState = PAUSE;
    return true;
  }
  
  /**
   * Setting QUIT ends the run loop after its current pass.
   */
  void stop()
  {
    this.gameState = QUIT;
    this.thread = null;
  }
  
  /**
   * Marks the canvas hidden before a Form replaces it, so run idles. showNotify clears the flag
   * when the canvas returns.
   */
  private void suspend()
  {
    this.hidden = true;
  }
  
  /**
   * hidden stays false if the platform still reports the canvas as shown.
   */
  protected void hideNotify()
  {
    this.hidden = !isShown();
  }
  
  protected void showNotify()
  {
    this.hidden = false;
  }
  
  /**
   * Counts the splash down one frame per tick. When the count reaches 0, the second splash image
   * is loaded. The next tick finds 0 and loads the menu resources.
   */
  private void updateSplash()
  {
    if (this.splashCountdown > 0)
    {
      try
      {
        this.splashCountdown -= 1;
        if (this.splashCountdown == 0) {
          this.splashImage = Image.createImage("/st.png");
        }
        repaint();
      }
      catch (Exception e) {}return;
    }
    // If loading throws, screen stays ST and loading is retried on every following tick.
    loadResources();
  }
  
  /**
   * Draws nothing until an image is loaded. During the countdown it shows countdown / 6, so 60
   * shows 10. At 0 it switches to a black background with a loading line.
   */
  private void drawSplash(Graphics g)
  {
    if (this.splashImage != null)
    {
      if (this.splashCountdown <= 0) {
        g.setColor(0);
      } else {
        g.setColor(16777215);
      }
      g.fillRect(0, 0, W, H);
      g.drawImage(this.splashImage, W / 2, H / 2, Graphics.HCENTER | Graphics.VCENTER);
      g.setFont(this.f);
      if (this.splashCountdown <= 0) {
        drawShadowText("载入中，请等待....", 4, H - 
          this.f.getHeight() - 4, g, 0);
      } else {
        drawShadowText(new StringBuffer("按键继续(").append(this.splashCountdown / 6).append(")").toString(), 
          4, H - this.f.getHeight() - 4, g, 
          0);
      }
    }
  }
  
  /**
   * Sets screen to ST, reads saved settings, starts the frame thread and sets RUN so the splash
   * ticks. Any exception skips the remaining steps.
   */
  public GameCanvas(CatMID midlet)
  {
    this.screen = ST;
    try
    {
      // Replaces the static defaults with the real canvas size, which all later drawing uses.
      W = getWidth();
      H = getHeight();
      screenWidth = W;
      screenHeight = H;
      loadRecords();
      this.frameDelay = 50;
      
      this.splashImage = Image.createImage("/mt.png");
      this.midlet = midlet;
      this.thread = new Thread(this);
      this.thread.start();
      begin();
    }
    catch (Exception e) {}
  }
  
  void repaintAll()
  {
    repaint(0, 0, W, H);
    serviceRepaints();
  }
  
  /**
   * screen changes to MENU only after both images, the menu and the engine are all created.
   */
  private void loadResources()
  {
    try
    {
      this.tileImage = Image.createImage("/mbk.png");
      this.iconImage = Image.createImage("/mmm.png");
      initMenu();
      this.gs = new GameEngine(this.f);
      this.screen = MENU;
    }
    catch (Exception e) {}
  }
  
  /**
   * Shows the end-of-game form with the engine's score and an 8-character nickname field prefilled
   * with the last nickname. Its OK command leads to submitScore through commandAction; cancel only
   * returns to the canvas.
   */
  private void showScoreForm()
  {
    suspend();
    Form form = new Form("积分");
    this.lastScore = this.gs.getScore();
    form.append(new StringItem("", 
      new StringBuffer("您的得分:").append(this.lastScore).append("分").toString()));
    this.nameField = new TextField("您的昵称:", GameEngine.nickname, 8, TextField.ANY);
    form.append(this.nameField);
    form.setCommandListener(this);
    this.okCommand = new Command("确定", Command.STOP, 1);
    form.addCommand(this.okCommand);
    form.addCommand(new Command("取消", Command.CANCEL, 1));
    
    showScreen(form);
  }
  
  /**
   * Advances the current screen by one frame. On MENU it reopens the menu whenever it is closed,
   * so that screen always shows it.
   */
  protected void tick()
  {
    try
    {
      switch (this.screen)
      {
      case MENU: 
        if (!this.menuOpen) {
          toggleMenu();
        }
        break;
      case GUI: 
        // A true result ends the game. The form takes over the display, and screen moves to MENU
        // so the ranking later returns there.
        if (this.gs.update(this))
        {
          showScoreForm();
          this.screen = MENU;
        }
        break;
      // Screen NEW_GAME is transient. Choosing New Game sets it, and one reset later it becomes the
      // game screen.
      case NEW_GAME: 
        this.gs.resetGame();
        repaint();
        this.screen = GUI;
        break;
      case ST: 
        updateSplash();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Rows 0 to key.length - 1 are bindings and row key.length is the sound switch, so selectedRow
   * wraps over key.length + 1 rows. F toggles sound on that last row and toggles editing on the
   * others.
   */
  protected void settingsKey(int keyCode)
  {
    switch (keyCode)
    {
    case F: 
      if (this.selectedRow == this.txt.length)
      {
        soundOn = !soundOn;
        if (!soundOn) {
          this.gs.stopMusic();
        } else {
          this.gs.playMusic();
        }
        repaint();
      }
      else
      {
        this.editing = (!this.editing);
        
        repaint();
      }
      return;
    case LSK: 
      this.screen = this.prevScreen;
      
      repaint();
      return;
    }
    // While editing, every key except F and LSK, arrows included, becomes the binding. F ends
    // editing.
    if (this.editing)
    {
      this.key[this.selectedRow] = keyCode;
    }
    else if (keyCode == U)
    {
      this.selectedRow = ((short)(this.selectedRow - 1));
      if (this.selectedRow < 0) {
        this.selectedRow = ((short)this.key.length);
      }
    }
    else if (keyCode == D)
    {
      this.selectedRow = ((short)(this.selectedRow + 1));
      if (this.selectedRow > this.key.length) {
        this.selectedRow = 0;
      }
    }
    // Keeps the selection visible by scrolling up to it, or down so it becomes the last visible
    // row.
    if (this.scrollTop > this.selectedRow)
    {
      this.scrollTop = this.selectedRow;
    }
    else
    {
      int rowHeight = this.f.getHeight() + 1;
      // lastRow is the highest offset from scrollTop that is still shown. Example: font height 16 and
      // canvas height 208 give (208-34)/17-1 = 9.
      int lastRow = (getHeight() - rowHeight * 2) / rowHeight - 1;
      if (this.scrollTop + lastRow < this.selectedRow) {
        this.scrollTop = ((short)(this.selectedRow - lastRow));
      }
    }
    repaint();
  }
  
  /**
   * Returns the text before the first space, or all of it, which keeps key names short.
   */
  private String firstWord(String text)
  {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == ' ') {
        return text.substring(0, i);
      }
    }
    return text;
  }
  
  /**
   * Draws a title, a separator, then rows from scrollTop through the sound row. The selected row
   * gets a highlight band and a marker cut from the icon image.
   */
  private void drawSettings(Graphics g)
  {
    int rowHeight = this.f.getHeight() + 2;
    g.setColor(0);
    g.fillRect(0, 0, W, H);
    int y = 2;
    g.setColor(16777135);
    g.drawString(this.settingsTitle, 4, y, Graphics.TOP | Graphics.LEFT);
    y += rowHeight;
    g.drawLine(0, y, W, y);
    y++;
    for (int row = this.scrollTop; row <= this.txt.length; row++)
    {
      if (row == this.selectedRow)
      {
        g.setColor(5197663);
        g.fillRect(0, y, W, rowHeight);
        g.setClip(2, y + (rowHeight >> 1) - 5, 9, 9);
        g.drawImage(this.iconImage, -34, y + 
          (rowHeight >> 1) - 5, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, W, H);
        g.setColor(16760767);
      }
      else
      {
        g.setColor(16777215);
      }
      if (row < this.txt.length) {
        g.drawString(new StringBuffer().append(this.txt[row]).append(
          "[").append(firstWord(getKeyName(this.key[row]))).append("]").toString(), 
          12, y + 1, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawString(new StringBuffer("音效[").append(
          soundOn ? "开" : "关").append("]").toString(), 12, y + 1, 
          Graphics.TOP | Graphics.LEFT);
      }
      y += rowHeight;
    }
  }
  
  /**
   * Each branch draws one full screen; GUI adds the pause message and the menu over the engine's
   * frame.
   */
  protected void paint(Graphics g)
  {
    g.setFont(this.f);
    switch (this.screen)
    {
    case GUI: 
      this.gs.render(g);
      if (this.gameState == PAUSE) {
        this.gs.drawCenteredMessage("暂停中", g);
      }
      drawMenu(g, this.gameState);
      
      break;
    case ST: 
      drawSplash(g);
      break;
    case MENU: 
      g.setColor(0);
      g.fillRect(0, 0, W, H);
      g.drawImage(this.splashImage, W / 2, H / 2, Graphics.HCENTER | Graphics.VCENTER);
      drawMenu(g, STOP);
      break;
    case SETTINGS: 
      drawSettings(g);
      break;
    case RANKING: 
      drawRanking(g);
    }
  }
  
  /**
   * Maps on-screen commands to key codes so commands and keys share one path. Except for back and
   * forward, every command ends by making the canvas current again. That also closes a Form for
   * unmatched commands such as the cancel buttons.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == this.backCommand)
    {
      keyPressed(LSK);
      return;
    }
    if (command == this.forwardCommand)
    {
      keyPressed(F);
      return;
    }
    // finish and change replace each other, and both send F, so the label always names what the
    // next press does.
    if (command == this.finishCommand)
    {
      removeCommand(this.finishCommand);
      addCommand(this.changeCommand);
      keyPressed(F);
    }
    else if (command == this.changeCommand)
    {
      removeCommand(this.changeCommand);
      addCommand(this.finishCommand);
      keyPressed(F);
    }
    else if (command == this.okCommand)
    {
      // okCommand serves both the settings screen and the score form; screen SETTINGS tells them
      // apart.
      if (this.screen == SETTINGS)
      {
        removeCommand(this.okCommand);
        removeCommand(this.finishCommand);
        removeCommand(this.changeCommand);
        this.okCommand = null;
        this.finishCommand = null;
        this.changeCommand = null;
        setMenuCommands(true);
        this.screen = this.prevScreen;
      }
      else
      {
        // The typed nickname becomes the default for the next score form and is saved with the
        // record.
        GameEngine.nickname = this.nameField.getString();
        
        this.okCommand = null;
        this.nameField = null;
        submitScore(GameEngine.nickname, this.lastScore);
      }
    }
    else if (command == this.doneCommand)
    {
      removeCommand(this.doneCommand);
      this.doneCommand = null;
      setMenuCommands(true);
      keyPressed(LSK);
    }
    showScreen(this);
  }
  
  /**
   * Shows the help text in a Form. Its single command is unmatched in commandAction, so it just
   * returns to the canvas.
   */
  private void showHelp()
  {
    suspend();
    Form form = new Form("帮助");
    form.append(new StringItem("", 
      "【描述】\n想体验蹦极的刺激和快感，但又苦于没有足够的时间，现在好了。皮皮就给你个绝佳机会，来享受耳目一新的手机蹦极！\n【规则】\n欲得到蹦极的机会，就需要抓住可爱的兔宝宝。兔宝宝从头顶一跃而过时，皮皮应当机立断跳起抓住，这时能量增加，直到能量增满即可蹦极。当兔宝宝撞到皮皮时，皮皮能量会被清空，体力减少，体力清空游戏结束，蹦极时接到苹果会增加分数。不时还会飞来天使心和天使衣，能帮助皮皮增加体力和保护皮皮不受到兔宝宝的伤害。\n【操作】\n左功能键弹出游戏菜单；右功能键暂停/恢复游戏。方向键左右控制皮皮移动。上控制跳，下查看苹果位置，当能量满时数字键1蹦极。“设置”菜单玩家可以根据自己的需要重新设置。同时更欢迎您访“欢乐游戏城”，在这里你可以和全国各地的其他玩家切磋成绩，还可以找到更多同样精彩的游戏呢。\n【提示】\n获取游戏攻略，查找更多信息请用手机访问：http://wap.game.example\n【客服】\n电话：\n000－00000000\nE－mail：\nservice@game.example"));
    

    form.setCommandListener(this);
    form.addCommand(new Command("了解", Command.CANCEL, 1));
    showScreen(form);
  }
  
  /**
   * Routes each key by screen. On the splash, any key cuts the countdown to 1. On game and menu
   * screens the key goes to the menu first: a selection is acted on, -1 stops there, and 0 passes
   * the key on to the game.
   */
  protected void keyPressed(int keyCode)
  {
    switch (this.screen)
    {
    case ST: 
      if (this.splashCountdown > 1) {
        this.splashCountdown = 1;
      }
      break;
    case SETTINGS: 
      settingsKey(keyCode);
      break;
    case RANKING: 
      rankingKey(keyCode);
      break;
    case MENU: 
      // On the menu screen F is swallowed so the menu stays open. Any other key falls through to
      // menu handling.
      if (keyCode == F) {
        return;
      }
    default: 
      int choice = dispatchMenuKey(keyCode);
      switch (choice)
      {
      // Item numbers equal the constants, so NEW_GAME, SETTINGS and RANKING are compared directly.
      case NEW_GAME: 
        this.screen = NEW_GAME;
        
        resume();
        break;
      case SETTINGS: 
        openSettings();
        break;
      case HELP: 
        showHelp();
        break;
      case RANKING: 
        // A null nickname only opens the ranking, without inserting a score.
        submitScore(null, 0);
        break;
      case EXIT: 
        // Settings and scores are saved before the app quits.
        saveRecords();
        stop();
        CatMID.quitApp();
      }
      if (choice != 0) {
        return;
      }
      switch (keyCode)
      {
      case LSK: 
        // With the menu closed, LSK starts a stopped game or toggles pause.
        switch (this.gameState) {
        case STOP: 
          begin();
          
          break;
        case RUN: 
          this.gs.stopMusic();
          
          pause();
          
          repaint();
          break;
        case PAUSE: 
          resume();
        }
        repaint();
        
        break;
      default: 
        // Only while running. When the engine fields read state 3, phase 2 and a positive
        // countdown, any key restarts the game. Otherwise the key's index in key is sent as the
        // action, and unbound keys are ignored.
        if (this.gameState == RUN) {
          if ((this.gs.state == 3) && (this.gs.phase == 2) && 
            (this.gs.countdown > 0))
          {
            this.gs.resetGame();
          }
          else
          {
            for (byte action = 0; action < this.key.length; action++) {
              if (this.key[action] == keyCode)
              {
                this.gs.handleKey(action);
                
                break;
              }
            }
          }
        }
        break;
      }
      break;
    }
  }
  
  /**
   * Key releases matter only on the game screen.
   */
  protected void keyReleased(int keyCode)
  {
    if (this.screen == GUI) {
      this.gs.releaseKey();
    }
  }
  
  /**
   * Remembers the current screen, resets the cursor and scroll, and closes the menu. It then swaps
   * the two menu commands for ok and change.
   */
  private void openSettings()
  {
    this.prevScreen = this.screen;
    this.screen = SETTINGS;
    this.editing = false;
    this.selectedRow = 0;
    this.scrollTop = 0;
    if (this.menuOpen) {
      toggleMenu();
    }
    this.okCommand = new Command("好啦", Command.ITEM, 1);
    this.changeCommand = new Command("更改", Command.STOP, 1);
    this.finishCommand = new Command("完毕", Command.STOP, 1);
    
    setMenuCommands(false);
    addCommand(this.okCommand);
    addCommand(this.changeCommand);
    repaint();
  }
  
  /**
   * Draws the text in white one pixel down and right, then in color on top.
   */
  static void drawShadowText(String text, int x, int y, Graphics g, int color)
  {
    g.setColor(16777215);
    g.drawString(text, x + 1, y + 1, 
      Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
    g.drawString(text, x, y, Graphics.TOP | 
      Graphics.LEFT);
  }
  
  /**
   * Centres text in a box, wrapping by character. The line count is estimated as the full text
   * width divided by width - 4, plus one. Example: 150 px of text in a 64 px box gives 150 / 60 +
   * 1 = 3. At most that many lines are drawn, each starting where the previous one stopped.
   */
  static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color)
  {
    if (text == null) {
      return;
    }
    Font font = g.getFont();
    
    if ((text != null) && (text.length() > 0))
    {
      int textWidth = font.stringWidth(text);
      int lines = textWidth / (width - 4) + 1;
      
      int lineY = y + (height - (font.getHeight() + 1) * lines >> 
        1);
      // Applies a 2 px top inset, which also moves y.
      if (lineY < (y += 2)) {
        lineY = y;
      }
      for (; (lines > 0) && (text.length() > 0); lines--)
      {
        textWidth = font.stringWidth(text);
        String line = text;
        // A line that does not fit takes characters until the next one would pass width minus 4,
        // and the rest waits for the next line. A line that fits is the last one drawn.
        if (textWidth + 4 > width)
        {
          textWidth = 0;
          line = "";
          int count = 0;
          for (int charWidth = 0; 
          

              (textWidth < width) && (count < text.length()); textWidth += charWidth)
          {
            char c = text.charAt(count);
            charWidth = font.charWidth(c);
            if (textWidth + charWidth + 4 > width) {
              break;
            }
            line = line + c;
            

            count++;
          }
          text = text.substring(count);
        }
        else
        {
          lines = 0;
        }
        drawShadowText(line, x + (width - textWidth >> 1), lineY, g, color);
        lineY += font.getHeight() + 1;
      }
    }
  }
  
  /**
   * Paints a tiled button: a base fill, then the tile image repeated every tile width + 1 and
   * height + 1 pixels inside a clip. A border and the wrapped label follow, and unselected buttons
   * also get a light top-left and dark bottom-right bevel.
   */
  void drawButton(int x, int y, int width, int height, Graphics g, String text, int color, boolean selected)
  {
    g.setColor(218, 172, 154);
    g.fillRect(x, y, width, height);
    g.setClip(x, y, width, height);
    int stepX = this.tileImage.getWidth() + 1;
    int stepY = this.tileImage.getHeight() + 1;
    int right = x + width;
    int bottom = y + height;
    for (int tileY = y; tileY < bottom; tileY += stepY) {
      for (int tileX = x; tileX < right; tileX += stepX) {
        g.drawImage(this.tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, W, H);
    g.setColor(0);
    g.drawRect(x - 1, y - 1, width + 1, 
      height + 1);
    drawWrappedText(g, text, x, y, width, 
      height, color);
    
    if (!selected)
    {
      g.setColor(255, 230, 230);
      g.drawLine(x, y + 1, x, 
        y + height - 2);
      g.drawLine(x + 1, y, 
        x + width - 2, y);
      g.setColor(120, 90, 90);
      g.drawLine(x + 1, y + height - 1, 
        x + width - 2, y + height - 1);
      g.drawLine(x + width - 1, y + 1, 
        x + width - 1, y + height - 2);
    }
  }
  
  /**
   * Draws a header row, then one row per entry from scrollTop with alternating colours. It stops
   * at the bottom of the canvas and fills any space below with white.
   */
  protected void drawRanking(Graphics g)
  {
    // Column positions. Example: W 176 puts the score at 70 and the rank at 70 + 53 + 10 = 133.
    int scoreX = W * 2 / 5;
    int rankX = scoreX + (W - scoreX) / 2 + 10;
    int y = 0;
    int rowHeight = this.f.getHeight() + 1;
    int[] rowColors = { 15724543, 16777199 };
    drawButton(0, y, W, rowHeight + 3, g, null, 0, false);
    drawShadowText(this.columnTitles[0], 2, y + 1, g, 0);
    drawShadowText(this.columnTitles[1], scoreX, y + 1, g, 0);
    drawShadowText(this.columnTitles[2], rankX, y + 1, g, 0);
    y += rowHeight + 3;
    for (int row = this.scrollTop; row < this.rankCount; row++)
    {
      g.setColor(rowColors[(row % 2)]);
      g.fillRect(0, y, W, rowHeight);
      g.setColor(0);
      g.drawString(this.name[row], 4, y + 1, Graphics.TOP | Graphics.LEFT);
      // Repainting the row colour over the score column hides any part of a long name that runs
      // into it.
      g.setColor(rowColors[(row % 2)]);
      g.fillRect(scoreX - 2, y, W - scoreX + 2, rowHeight);
      g.setColor(0);
      g.drawString(String.valueOf(this.score[row]), scoreX, y + 1, Graphics.TOP | Graphics.LEFT);
      g.drawString("" + (row + 1), rankX, y + 1, Graphics.TOP | Graphics.LEFT);
      y += rowHeight;
      if (y >= H) {
        break;
      }
    }
    if (y < H)
    {
      g.setColor(16777215);
      g.fillRect(0, y, W, H);
    }
  }
  
  /**
   * Down scrolls only while rows remain below the visible ones, and up stops at 0. Any other key
   * returns to prevScreen; the done command reaches here as LSK.
   */
  protected void rankingKey(int keyCode)
  {
    switch (keyCode)
    {
    case D: 
      int rowHeight = this.f.getHeight() + 1;
      // Rows visible are (H-rowH-3)/rowH. Example: H 208 with a 17 px row gives 11, so ten entries
      // never scroll.
      if (this.scrollTop < this.rankCount - (H - rowHeight - 3) / rowHeight)
      {
        this.scrollTop = ((short)(this.scrollTop + 1));
        repaint();
      }
      break;
    case U: 
      if (this.scrollTop > 0) {
        this.scrollTop = ((short)(this.scrollTop - 1));
      }
      repaint();
      break;
    default: 
      this.screen = this.prevScreen;
      
      repaint();
    }
  }
  
  /**
   * Opens the ranking screen, first inserting the score unless nickname is null; an empty nickname
   * is stored under a default name. The table is saved each time. rankCount counts the leading
   * slots with non-empty names.
   */
  public void submitScore(String nickname, int points)
  {
    this.prevScreen = this.screen;
    this.screen = RANKING;
    if (nickname != null)
    {
      if (nickname.length() == 0) {
        nickname = "玩家";
      }
      insertScore(points, nickname);
    }
    saveRecords();
    this.rankCount = 0;
    while ((this.rankCount < this.name.length) && 
      (this.name[this.rankCount].length() > 0)) {
      this.rankCount += 1;
    }
    this.scrollTop = 0;
    if (this.menuOpen) {
      toggleMenu();
    }
    this.doneCommand = new Command("了解", Command.STOP, 1);
    setMenuCommands(false);
    addCommand(this.doneCommand);
    
    showScreen(this);
  }
  
  // Inserts the score into the sorted top-ten table; returns its rank or -1.
  private byte insertScore(int points, String nickname)
  {
    byte slot = 0;
    while (slot < 10)
    {
      if (this.name[slot].length() != 0)
      {
        // Only slots with a higher score are skipped, so on a tie the new entry goes above the old
        // one. Example: scores 90, 70, 50 and a new 70 land in slot 1, pushing the old 70 and 50
        // down.
        if (points < this.score[slot])
        {
          slot++;
          continue;
        }
        // Shifting drops the entry in slot 9; an empty slot is taken without shifting, and a score
        // below all ten full slots changes nothing.
        for (int i = 9; i > slot; i--)
        {
          this.score[i] = this.score[(i - 1)];
          this.name[i] = this.name[(i - 1)];
        }
      }
      this.score[slot] = points;
      this.name[slot] = nickname;
      return slot;
    }
    return -1;
  }
  
  /**
   * Reads the first non-empty record: the key codes, the sound flag, the nickname, then ten name
   * and score pairs. A read that fails partway keeps the values read so far, and a new empty store
   * leaves the defaults.
   */
  void loadRecords()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(this.rms_name, true);
      // Record ids start at 1, and getNextRecordID bounds the scan.
      for (int i = 1; i < store.getNextRecordID(); i++) {
        if (store.getRecordSize(i) > 0)
        {
          byte[] data = store.getRecord(i);
          if (data != null)
          {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            try
            {
              for (int j = 0; j < this.key.length; j++) {
                this.key[j] = in.readInt();
              }
              soundOn = in.readBoolean();
              GameEngine.nickname = in.readUTF();
              
              for (int j = 0; j < 10; j++)
              {
                this.name[j] = in.readUTF();
                this.score[j] = in.readInt();
              }
            }
            catch (Exception e) {}
            in.close();
            
            break;
          }
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  /**
   * Writes the same layout loadRecords reads. The old store is deleted, then opened again with
   * creation allowed, and the data is added as one record.
   */
  void saveRecords()
  {
    RecordStore store = null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      try
      {
        for (int i = 0; i < this.key.length; i++) {
          out.writeInt(this.key[i]);
        }
        out.writeBoolean(soundOn);
        out.writeUTF(GameEngine.nickname);
        for (int i = 0; i < 10; i++)
        {
          out.writeUTF(this.name[i]);
          out.writeInt(this.score[i]);
        }
        RecordStore.deleteRecordStore(this.rms_name);
      }
      catch (Exception e) {}
      out.close();
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(this.rms_name, true);
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
}
