/*
 * A flying sprite that crosses the screen horizontally at a fixed base height, wobbling one pixel
 * up or down on each update. respawn picks its look, speed and side, update moves it and calls
 * respawn once it has fully left the screen, and draw clips the shared objsImage to its sprite,
 * shifted by the game's scrollY.
 */
package MidaTo;

import javax.microedition.lcdui.Graphics;

public class Bird
{
    private GameEngine game;
	public byte direction;
	private boolean movingLeft;
    public short x, y;
	private short baseY;
	private byte speed;
	public byte kind;
	public byte variant;
	public boolean active;
	
    public Bird(GameEngine game)
    {
        this.game = game;
        // The base height sits above groundY by the heights of item 11 and sprite 0, plus a
        // 3-pixel margin.
        baseY = (short)(game.groundY - game.itemBounds[11][3] - game.spriteBounds[0][3] - 3);
    }

    public void respawn()
    {
		// The >>>1 clears the sign bit, so the modulo gives 0..n-1; variant 0 or 1 selects kind 11
		// or 12 in itemBounds.
		variant = (byte)(((game.random.nextInt()>>>1)%2));
		kind = (byte)(variant+11);
        // Speed runs from mode+1 to mode+3; with mode 2 it is 3, 4 or 5.
        speed = (byte)(((game.random.nextInt()>>>1)%3)+game.mode+1);
		direction = (byte)(((game.random.nextInt()>>>1)%2));
		movingLeft = (direction == 0);
		
		// start well off-screen on the side opposite to the flight direction
		x = (short)(direction == 0 ? GameCanvas.screenWidth+((game.random.nextInt()>>>1)%(GameCanvas.screenWidth*2)) + (GameCanvas.screenWidth*2) : -game.itemBounds[kind][2]-((game.random.nextInt()>>>1)%(GameCanvas.screenWidth*2)) - (GameCanvas.screenWidth*2));
        y = baseY;
		active = true;
    }

    public void update()
    {
		if(active)
		{
			if(movingLeft)
			{
				x -= speed;
				// The bird only respawns once its whole width is past the left edge.
				if(x < -game.itemBounds[kind][2])
					respawn();
			}
			else
			{
				x += speed;
				if(x > GameCanvas.screenWidth)
					respawn();
			}
			
			// y drifts in a random walk and returns to baseY only on respawn.
			if((((game.random.nextInt()>>>1)%2) == 0))
				y--;
			else
				y++;
		}
    }
	
    public void draw(Graphics g)
    {
		if(active && game.objsImage != null)
		{
			short drawY = (short)(y+game.scrollY);
			// The bird is drawn only while some of its height lies between the top and bottom of
			// the screen.
			if(((drawY+game.itemBounds[kind][3]) > 0) && (drawY < GameCanvas.screenHeight))
			{
				g.setClip(x, drawY, game.itemBounds[kind][2], game.itemBounds[kind][3]);
				g.drawImage(game.objsImage, x - game.itemBounds[kind][0], drawY - game.itemBounds[kind][1], Graphics.TOP | Graphics.LEFT);
			}
		}
    }
}
