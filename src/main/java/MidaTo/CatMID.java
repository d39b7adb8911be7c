/*
 * The MIDlet entry point. It builds one GameCanvas on the first startApp, exposes the Display
 * through the static instance, and quitApp stops the canvas before ending the MIDlet.
 */
package MidaTo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{
	static CatMID	 instance;
	static GameCanvas		gameCanvas = null;

	public CatMID()
	{
		instance = this;
	}
	
	public void startApp()
	{
		// The null check stops a restart after pauseApp from building a second canvas.
		if(gameCanvas == null)
		{
			gameCanvas = new GameCanvas(this);
			gameCanvas.showScreen(gameCanvas);	
		}		
	}

	static Display getDisplay() 
	{
		return Display.getDisplay(instance);
	}
	
	public void pauseApp() 
	{
	}

	public void destroyApp(boolean b) 
	{
	}

	public static void quitApp() 
	{
		gameCanvas.stop();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
