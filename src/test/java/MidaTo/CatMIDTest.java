/*
 * Drives the running MIDlet end to end through its one GameCanvas. Keys and commands go in as the
 * device would deliver them, and Phone reads private fields such as screen, menuIndex and the
 * engine gs back by reflection. All tests share that canvas and its engine, so each test begins
 * where the one before left off, either on the menu or in play; the NAME_ASCENDING order is
 * therefore needed. Waits go through Phone.await because the game moves on between calls, and
 * direct asserts follow only calls that change state at once.
 */
package MidaTo;

import static MidaTo.Phone.await;
import static MidaTo.Phone.get;
import static MidaTo.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, through the canvas that CatMID.startApp shows, pressed as the device does. The
 * MIDlet starts once for the run, so the tests run in name order and the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatMIDTest
{
  /**
   * Set once by startMidlet; every test acts on this same canvas.
   */
  private static GameCanvas c;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    c = Phone.start();
  }

  private static int screen() throws Exception
  {
    // Each call reads the field again, so the value is the live one rather than a snapshot.
    return ((Integer) get(c, "screen")).intValue();
  }

  private static GameEngine gs() throws Exception
  {
    return (GameEngine) get(c, "gs");
  }

  private static Displayable current()
  {
    return CatMID.getDisplay().getCurrent();
  }

  private static void command(String name) throws Exception
  {
    // Sends the canvas's own Command object, read from the named field, as if it were chosen on
    // the canvas itself.
    c.commandAction((Command) get(c, name), c);
  }

  private static void awaitMenu() throws Exception
  {
    // The display check also makes sure no Form is still shown over the canvas.
    await(() -> screen() == 21 && (Boolean) get(c, "menuOpen") && current() == c);
  }

  private static void choose(int item) throws Exception
  {
    // Unlike awaitMenu this does not require screen 21, so it also serves the game menu opened
    // from play.
    await(() -> (Boolean) get(c, "menuOpen") && current() == c);
    // Steps down one item per D press until the index matches; the wrap checked in t02 lets any
    // item be reached from any start.
    while (((Integer) get(c, "menuIndex")).intValue() != item) {
      c.keyPressed(GameCanvas.D);
    }
    c.keyPressed(GameCanvas.O);
  }

  /** New game from the menu, then waits for play and keeps the cat safe (a long blink). */
  private static GameEngine play() throws Exception
  {
    choose(GameCanvas.MI_NEW_GAME);
    // State 2 with phase 1 is the pair that every later check in play expects, the same pair
    // newGameInPlay sets in GameRulesTest.
    await(() -> screen() == 22 && gs().state == 2 && gs().phase == 1);
    gs().countdown = 127;
    return gs();
  }

  private static void gameOver(GameEngine e) throws Exception
  {
    // These three together let the engine reach state 3 without waiting out a blink; the await
    // confirms that it did.
    e.lives = 0;
    e.player.waiting = true;
    e.countdown = 0;
    await(() -> e.state == 3);
  }

  private static void awaitMoved(GameEngine e, int key, boolean left) throws Exception
  {
    // Starting from 80 leaves room both ways, so one press shows a direction: L must end below 80
    // and R above it.
    e.player.x = 80;
    c.keyPressed(key);
    await(() -> left ? e.player.x < 80 : e.player.x > 80);
    // Releasing ends the move, so the next call starts from rest.
    c.keyReleased(key);
  }

  @Test
  public void t01StartShowsSplashThenMenu() throws Exception
  {
    // A splashCountdown still above 1 means the press of '5' comes while the splash is still up.
    assertEquals(23, screen());
    assertNotNull(get(c, "splashImage"));
    assertTrue((Integer) get(c, "splashCountdown") > 1);
    c.keyPressed('5');
    awaitMenu();
    assertNotNull(gs());
    assertNotNull(gs().objsImage);
  }

  @Test
  public void t02MenuWrapsAndChooses() throws Exception
  {
    awaitMenu();
    set(c, "menuIndex", Integer.valueOf(0));
    c.keyPressed(GameCanvas.U);
    assertEquals(GameCanvas.MI_EXIT, get(c, "menuIndex"));
    c.keyPressed(GameCanvas.D);
    c.keyPressed(GameCanvas.D);
    assertEquals(GameCanvas.MI_SETTINGS, get(c, "menuIndex"));
    // forwardCommand on the main menu leaves screen and menu unchanged; only O opens screen 2.
    command("forwardCommand");
    assertEquals(21, screen());
    assertTrue((Boolean) get(c, "menuOpen"));
    c.keyPressed(GameCanvas.O);
    assertEquals(2, screen());
    command("okCommand");
    awaitMenu();
  }

  @Test
  public void t03NewGamePlays() throws Exception
  {
    GameEngine e = play();
    awaitMoved(e, GameCanvas.L, true);
    awaitMoved(e, GameCanvas.R, false);

    // A jump must land back on the same y it left from.
    short ground = e.player.y;
    c.keyPressed(GameCanvas.U);
    assertTrue(e.player.jumping);
    await(() -> !e.player.jumping);
    assertEquals(ground, e.player.y);

    // A one-element array lets the lambda keep the lowest scrollY seen across polls. Checking
    // scrollY alone could miss the moment it reaches -screenHeight before it returns to 0.
    int[] lowest = { 0 };
    c.keyPressed(GameCanvas.D);
    await(() -> {
      lowest[0] = Math.min(lowest[0], e.scrollY);
      return lowest[0] <= -GameCanvas.screenHeight && e.scrollY == 0;
    });
  }

  @Test
  public void t04PauseAndGameMenuFreezePlay() throws Exception
  {
    GameEngine e = gs();
    // backCommand toggles pause: the first press sets PAUSE and the second resumes.
    command("backCommand");
    assertEquals(GameCanvas.PAUSE, ((Byte) get(c, "gameState")).byteValue());
    assertFrozen(e);
    command("backCommand");
    assertAdvances(e);

    // forwardCommand likewise opens and closes the game menu, which also halts the bird.
    command("forwardCommand");
    assertTrue((Boolean) get(c, "menuOpen"));
    assertFrozen(e);
    command("forwardCommand");
    assertAdvances(e);
  }

  private static void assertFrozen(GameEngine e) throws Exception
  {
    // The first wait lets any frame already under way finish before x is taken; 300 ms without a
    // change counts as frozen.
    Thread.sleep(150);
    short x = e.bird.x;
    Thread.sleep(300);
    assertEquals(x, e.bird.x);
  }

  private static void assertAdvances(GameEngine e) throws Exception
  {
    short x = e.bird.x;
    await(() -> e.bird.x != x);
  }

  @Test
  public void t05GameOverRestartsOrEntersScore() throws Exception
  {
    GameEngine e = gs();
    gameOver(e);
    await(() -> e.phase == 2);
    c.keyPressed('3');
    // From phase 2, '3' restarts into state 1.
    assertEquals(1, e.state);

    // The blink is made long again after the restart, and a score of 4321 must then open the
    // name-entry Form.
    e.countdown = 127;
    e.score = 4321;
    gameOver(e);
    await(() -> current() instanceof Form);
    Form form = (Form) current();
    assertEquals("积分", form.getTitle());
    ((TextField) form.get(1)).setString("Kitty");
    // The form, not the canvas, is the source, as it would be for a command chosen on that form.
    c.commandAction((Command) get(c, "okCommand"), form);
    await(() -> current() == c);
    assertEquals(4, screen());
    assertEquals("Kitty", ((String[]) get(c, "name"))[0]);
    assertEquals(4321, ((int[]) get(c, "score"))[0]);
    command("doneCommand");

    play();
    e.score = 5000;
    gameOver(e);
    await(() -> current() instanceof Form);
    form = (Form) current();
    TextField nick = (TextField) form.get(1);
    // The field comes filled with the last name entered and holds at most 8 characters.
    assertEquals("Kitty", nick.getString());
    assertEquals(8, nick.getMaxSize());
    // An empty name is saved as the default name checked below, and 5000 goes above 4321, pushing
    // Kitty to second.
    nick.setString("");
    c.commandAction((Command) get(c, "okCommand"), form);
    await(() -> current() == c);
    assertArrayEquals(new String[] { "玩家", "Kitty" }, java.util.Arrays.copyOf((String[]) get(c, "name"), 2));
    assertArrayEquals(new int[] { 5000, 4321 }, java.util.Arrays.copyOf((int[]) get(c, "score"), 2));
    command("doneCommand");
    awaitMenu();
  }

  @Test
  public void t06RankingShowsTableAndReturns() throws Exception
  {
    choose(GameCanvas.MI_RANKING);
    assertEquals(4, screen());
    // Two entries, both from t05, listed highest first.
    assertEquals(2, get(c, "rankCount"));
    int[] score = (int[]) get(c, "score");
    assertTrue(score[0] >= score[1]);
    c.keyPressed(GameCanvas.D);
    c.keyPressed(GameCanvas.U);
    assertEquals(4, screen());
    command("doneCommand");
    awaitMenu();
  }

  @Test
  public void t07SettingsRebindKeyAndSound() throws Exception
  {
    choose(GameCanvas.MI_SETTINGS);
    assertEquals(2, screen());
    // changeCommand on row 0 takes the next key press as that row's key, and finishCommand ends
    // the binding.
    command("changeCommand");
    c.keyPressed('4');
    command("finishCommand");
    assertEquals('4', ((int[]) get(c, "key"))[0]);

    boolean sound = GameCanvas.soundOn;
    // Five D presses reach the sound row, where changeCommand flips soundOn at once.
    for (int row = 0; row < 5; row++) {
      c.keyPressed(GameCanvas.D);
    }
    command("changeCommand");
    assertEquals(!sound, GameCanvas.soundOn);
    command("okCommand");
    awaitMenu();

    // '4' now moves the cat left, so row 0 holds the left key.
    awaitMoved(play(), '4', true);
  }

  private static int music(GameEngine e) throws Exception
  {
    Player music = (Player) get(e, "music");
    // A missing Player counts as 0, which never equals Player.STARTED.
    return music == null ? 0 : music.getState();
  }

  /** 音效 turned in settings from the game menu in play, then back to play. */
  private static void toggleSoundInPlay() throws Exception
  {
    command("forwardCommand");
    choose(GameCanvas.MI_SETTINGS);
    c.keyPressed(GameCanvas.U);
    command("changeCommand");
    // The tune follows soundOn as soon as it flips while a game is in play.
    assertEquals(Player.STARTED == music(gs()), GameCanvas.soundOn);
    command("okCommand");
    // okCommand returns to the game on screen 22, not to the main menu.
    await(() -> screen() == 22);
  }

  @Test
  public void t07SoundTuneStartsInPlayAndStopsOnPauseGameOverAndOff() throws Exception
  {
    GameEngine e = gs();
    // Name order runs this after t07SettingsRebindKeyAndSound, and this test expects soundOn to be
    // false at its start.
    assertFalse(GameCanvas.soundOn);
    toggleSoundInPlay();
    await(() -> music(e) == Player.STARTED);
    command("backCommand");
    assertNotEquals(Player.STARTED, music(e));
    command("backCommand");
    await(() -> music(e) == Player.STARTED);

    gameOver(e);
    // Game over stops the tune before phase 2; after the restart it starts again once the blink is
    // made long.
    await(() -> music(e) != Player.STARTED && e.phase == 2);
    c.keyPressed('3');
    e.countdown = 127;
    await(() -> music(e) == Player.STARTED);

    toggleSoundInPlay();
    // With sound off the bird still moves, but the tune stays stopped.
    assertAdvances(e);
    assertNotEquals(Player.STARTED, music(e));
  }

  @Test
  public void t08HelpShowsFormAndReturns() throws Exception
  {
    // The game is still in play, so forwardCommand opens the game menu and help is chosen from
    // there.
    command("forwardCommand");
    choose(GameCanvas.MI_HELP);
    await(() -> current() instanceof Form);
    Form help = (Form) current();
    assertEquals("帮助", help.getTitle());
    // A new CANCEL Command, not one of the canvas's fields, is enough to leave the help form.
    c.commandAction(new Command("了解", Command.CANCEL, 1), help);
    await(() -> current() == c);
    assertEquals(22, screen());
    assertAdvances(gs());
  }

  @Test
  public void t09RecordsAreReadBack() throws Exception
  {
    int[] key = (int[]) get(c, "key");
    // Values are changed before saving, so the read-back below can only come from the record.
    key[2] = '2';
    GameCanvas.soundOn = false;
    GameEngine.nickname = "Nick";
    c.saveRecords();
    // Both are static, so they are flipped after saving and the new canvas must restore them from
    // the record.
    GameCanvas.soundOn = true;
    GameEngine.nickname = "";

    // Building a canvas reads the records; stop() halts it so that only c keeps running.
    GameCanvas copy = new GameCanvas(CatMID.instance);
    copy.stop();
    assertArrayEquals(key, (int[]) get(copy, "key"));
    assertFalse(GameCanvas.soundOn);
    assertEquals("Nick", GameEngine.nickname);
    assertArrayEquals((String[]) get(c, "name"), (String[]) get(copy, "name"));
    assertArrayEquals((int[]) get(c, "score"), (int[]) get(copy, "score"));
  }

  @Test
  public void t10ExitSavesAndEnds() throws Exception
  {
    GameEngine.nickname = "Bye";
    command("forwardCommand");
    choose(GameCanvas.MI_EXIT);
    assertNull(CatMID.instance);
    assertEquals(GameCanvas.QUIT, ((Byte) get(c, "gameState")).byteValue());

    GameEngine.nickname = "";
    // A new canvas reads the nickname back, showing that exit saved the records.
    new GameCanvas(null).stop();
    assertEquals("Bye", GameEngine.nickname);
  }
}
