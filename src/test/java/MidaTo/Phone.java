/*
 * Starts the MIDlet once in a headless MicroEmulator, then gives both test classes a
 * poll-until-true wait and reflective access to private fields.
 */
package MidaTo;

import java.lang.reflect.Field;

/** Starts CatMID once in MicroEmulator without a window, waits on the game and reads its state. */
final class Phone
{
  interface Check
  {
    boolean ok() throws Exception;
  }

  static synchronized GameCanvas start() throws Exception
  {
    // With synchronized, this check keeps a second call from starting another emulator.
    if (CatMID.gameCanvas == null)
    {
      System.setProperty("java.awt.headless", "true");
      // The system class loader puts the MIDlet's classes and statics in the ones the tests see.
      org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MidaTo.CatMID" });
      await(() -> CatMID.gameCanvas != null);
    }
    return CatMID.gameCanvas;
  }

  static void await(Check check) throws Exception
  {
    // Polls every 5 ms and fails after 20 s.
    long deadline = System.currentTimeMillis() + 20000;
    while (!check.ok())
    {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(5);
    }
  }

  static Object get(Object o, String name) throws Exception
  {
    return field(o, name).get(o);
  }

  static void set(Object o, String name, Object value) throws Exception
  {
    field(o, name).set(o, value);
  }

  private static Field field(Object o, String name) throws Exception
  {
    // getDeclaredField looks only at the object's own class, not its superclasses.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
