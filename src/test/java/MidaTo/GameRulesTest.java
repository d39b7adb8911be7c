/*
 * Checks game rules one at a time on a fresh GameEngine per test, calling update directly instead
 * of going through the running MIDlet, so each step is exact and repeatable. newGameInPlay fixes
 * the random seed and puts the engine straight into play with no blink and the first enemy out of
 * the way, so only objects a test places can touch the cat. The canvas passed to update is stopped
 * and never repaints. The record and ranking tests build canvases of their own.
 */
package MidaTo;

import static MidaTo.Phone.get;
import static MidaTo.Phone.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each on a game of its own in play. */
public class GameRulesTest
{
  /** A stopped canvas that paints nothing: after the exit test the display serves no repaints. */
  private static GameCanvas quiet;
  /**
   * Rebuilt before every test, so no state carries over from one rule to the next.
   */
  private GameEngine e;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    Phone.start();
    // repaintAll does nothing, so updates never reach the display.
    quiet = new GameCanvas(null)
    {
      void repaintAll()
      {
      }
    };
    quiet.stop();
  }

  @Before
  public void newGameInPlay() throws Exception
  {
    e = new GameEngine(Font.getDefaultFont());
    // Seed 7 makes every spawn the same on each run.
    e.random = new Random(7);
    e.resetGame();
    e.state = 2;
    e.phase = 1;
    // With waiting false no blink shields the cat, and the inactive enemies[0] cannot collide.
    e.player.waiting = false;
    e.enemies[0].active = false;
  }

  private void update()
  {
    e.update(quiet);
  }

  private int combo() throws Exception
  {
    return ((Byte) get(e, "combo")).intValue();
  }

  /** A type 1 bunny, which keeps its height, centred on the cat once the cat has risen by rise. */
  private void bunnyAtCat(int rise)
  {
    FallingObject b = new FallingObject(e, (byte) 1);
    b.reset();
    b.xPos = (short) (e.player.x - 1);
    // With rise 6, yPos is player.y + 1; with rise 0 it is player.y + 7.
    b.yPos = (short) (e.player.y - rise + 7);
    e.enemies[0] = b;
  }

  private void birdAtCat(int variant)
  {
    e.bird.variant = (byte) variant;
    // kind follows variant as 11 + variant, and the x and y offsets below put the bird on the cat.
    e.bird.kind = (byte) (11 + variant);
    e.bird.x = (short) (e.player.x + 2);
    e.bird.y = (short) (e.player.y + 13);
  }

  @Test
  public void bunnyIsCaughtRisingElseCostsALifeUnlessBlinking() throws Exception
  {
    // Key 2 starts a jump; a bunny at rise 6 is then caught for 10 points and combo 1.
    e.handleKey((byte) 2);
    bunnyAtCat(6);
    update();
    assertEquals(10, e.score);
    assertEquals(1, combo());

    set(e, "combo", Byte.valueOf((byte) 5));
    // At combo 5 a catch still adds 10, but combo stays at 5 and lives are untouched.
    bunnyAtCat(5);
    update();
    assertEquals(20, e.score);
    assertEquals(5, combo());
    assertEquals(5, e.lives);

    // On the ground the same bunny costs a life, clears combo and sets waiting.
    e.player.jumping = false;
    bunnyAtCat(0);
    update();
    assertEquals(4, e.lives);
    assertEquals(0, combo());
    assertTrue(e.player.waiting);

    set(e, "combo", Byte.valueOf((byte) 2));
    // While waiting, a hit costs nothing and combo 2 is kept.
    bunnyAtCat(0);
    update();
    assertEquals(4, e.lives);
    assertEquals(2, combo());
  }

  @Test
  public void heartAddsALifeUpToFiveAndCloakMakesTheCatWait()
  {
    e.lives = 3;
    // Variant 0 adds a life at 3 and sends the bird off screen; at 5 lives it adds none.
    birdAtCat(0);
    update();
    assertEquals(4, e.lives);
    assertTrue("respawned off screen", e.bird.x < 0 || e.bird.x > GameCanvas.screenWidth);

    e.lives = 5;
    birdAtCat(0);
    update();
    assertEquals(5, e.lives);

    // Variant 1 sets waiting with countdown 8 and leaves lives alone.
    birdAtCat(1);
    update();
    assertTrue(e.player.waiting);
    assertEquals(8, e.countdown);
    assertEquals(5, e.lives);
  }

  @Test
  public void bungeeNeedsFullComboAndCatchesTheAppleUnderTheTrap() throws Exception
  {
    short ground = e.player.y;
    // Key 4 without a full combo does nothing: no rope and no score.
    e.handleKey((byte) 4);
    assertFalse(e.player.onRope);
    assertEquals(0, e.score);

    set(e, "combo", Byte.valueOf((byte) 5));
    // With the fourth apple caught and the spawn under the cat, the jump adds 100 and the apple
    // 500, giving 600.
    e.applesCaught = 4;
    e.itemSpawnX = e.player.x;
    bungee(ground);
    assertEquals(600, e.score);
    assertEquals(5, e.applesCaught);
    assertEquals(2, e.enemies.length);

    set(e, "combo", Byte.valueOf((byte) 5));
    // The spawn is 40 px away, to the left past 88 and to the right otherwise, so it stays on
    // screen and misses the cat. Only the jump's 100 counts, making 700, and applesCaught stays 5.
    e.itemSpawnX = (short) (e.player.x > 88 ? e.player.x - 40 : e.player.x + 40);
    bungee(ground);
    assertEquals(700, e.score);
    assertEquals(5, e.applesCaught);
  }

  /** Jumps, checks the apple at the bottom of the view, then waits for the landing. */
  private void bungee(short ground) throws Exception
  {
    int score = e.score;
    e.handleKey((byte) 4);
    assertTrue(e.player.onRope);
    assertEquals(score + 100, e.score);
    assertEquals(0, combo());
    // Both loops stop after 500 updates, so a jump that never ends fails on the asserts instead of
    // hanging.
    for (int i = 0; i < 500 && e.player.bouncing; i++) {
      update();
    }
    // When bouncing ends, the apple is still shown exactly when the score holds only the jump's
    // 100.
    assertEquals(e.score == score + 100, e.itemVisible);
    for (int i = 0; i < 500 && e.player.onRope; i++) {
      update();
    }
    assertFalse(e.player.onRope);
    assertEquals(ground, e.player.y);
    assertEquals(0, e.scrollY);
  }

  @Test
  public void bunnyHopLandsWhereItBegan() throws Exception
  {
    FallingObject b = new FallingObject(e, (byte) 0);
    b.reset();
    b.xPos = 80;
    int amplitude = ((Byte) get(b, "swayAmplitude")).intValue();
    short start = b.yPos;
    short last = start;
    // Over 2 * amplitude + 1 updates, no step moves more than amplitude and the hop ends at its
    // start height.
    for (int i = 0; i <= 2 * amplitude; i++)
    {
      b.update();
      assertTrue(Math.abs(b.yPos - last) <= amplitude);
      last = b.yPos;
    }
    assertEquals(start, b.yPos);
  }

  @Test
  public void bunnyMovesOnAfterEachResetAtTheLowestMode()
  {
    // At mode 1, each of 30 resets must still give a bunny that shifts on its first update.
    e.mode = 1;
    FallingObject b = new FallingObject(e, (byte) 1);
    for (int i = 0; i < 30; i++)
    {
      b.reset();
      short x = b.xPos;
      b.update();
      assertTrue(b.xPos != x);
    }
  }

  @Test
  public void insertScoreKeepsTheTopTenSorted() throws Exception
  {
    // A stopped canvas with all ten slots emptied and zeroed, so only these inserts count.
    GameCanvas t = new GameCanvas(null);
    t.stop();
    set(t, "name", new String[] { "", "", "", "", "", "", "", "", "", "" });
    set(t, "score", new int[10]);
    Method insert = GameCanvas.class.getDeclaredMethod("insertScore", int.class, String.class);
    insert.setAccessible(true);

    // insertScore returns the slot taken. After 80 above 50, c's 50 returns 1, ahead of a's equal
    // 50, so on a tie the newcomer goes first.
    assertEquals((byte) 0, insert.invoke(t, 50, "a"));
    assertEquals((byte) 0, insert.invoke(t, 80, "b"));
    assertEquals((byte) 1, insert.invoke(t, 50, "c"));
    // Seven more scores, 40 down to 34, fill all ten slots. 1 is then below every entry and
    // returns -1, and 60 takes slot 1, pushing 34 out.
    for (int i = 0; i < 7; i++) {
      insert.invoke(t, 40 - i, "n" + i);
    }
    assertEquals((byte) -1, insert.invoke(t, 1, "low"));
    assertEquals((byte) 1, insert.invoke(t, 60, "mid"));
    assertArrayEquals(new String[] { "b", "mid", "c", "a", "n0", "n1", "n2", "n3", "n4", "n5" }, (String[]) get(t, "name"));
    assertArrayEquals(new int[] { 80, 60, 50, 50, 40, 39, 38, 37, 36, 35 }, (int[]) get(t, "score"));
  }

  @Test
  public void shortRecordKeepsWhatWasReadBeforeTheGap() throws Exception
  {
    // A record holding the five keys and the sound flag, but no nickname or scores.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int[] keys = { -3, -4, '7', -2, '1' };
    for (int k : keys) {
      out.writeInt(k);
    }
    out.writeBoolean(false);
    try
    {
      // Deleting first empties the store; the exception for a missing store is ignored.
      RecordStore.deleteRecordStore("rsCa");
    }
    catch (Exception none) {}
    RecordStore rs = RecordStore.openRecordStore("rsCa", true);
    rs.addRecord(bytes.toByteArray(), 0, bytes.size());
    rs.closeRecordStore();
    // Set opposite to the record, so each value shows whether it was read.
    GameCanvas.soundOn = true;
    GameEngine.nickname = "Keep";

    GameCanvas t = new GameCanvas(null);
    t.stop();
    // Reading stops at the gap: keys and sound flag come from the record, the nickname keeps its
    // earlier value and the names stay empty.
    assertArrayEquals(keys, (int[]) get(t, "key"));
    assertFalse(GameCanvas.soundOn);
    assertEquals("Keep", GameEngine.nickname);
    assertEquals("", ((String[]) get(t, "name"))[0]);
  }
}
