package MidaTo;

import javax.microedition.lcdui.Graphics;

public class Bird
{
    private GameEngine screen;
	public byte direction;
	private boolean movingLeft;
    public short x, y;
	private short baseY;
	private byte speed;
	public byte kind;
	public byte variant;
	public boolean active;
	
    public Bird(GameEngine screen)
    {
        this.screen = screen;
        baseY = (short)(screen.groundY - screen.itemBounds[11][3] - screen.spriteBounds[0][3] - 3);
    }

    public void respawn()
    {
		variant = (byte)(((screen.random.nextInt()>>>1)%2));
		kind = (byte)(variant+11);
        // Speed is 1 to 3 plus the game mode.
        speed = (byte)(((screen.random.nextInt()>>>1)%3)+screen.mode+1);
		direction = (byte)(((screen.random.nextInt()>>>1)%2));
		movingLeft = (direction == 0);
		
		// start well off-screen on the side opposite to the flight direction
		x = (short)(direction == 0 ? GameCanvas.screenWidth+((screen.random.nextInt()>>>1)%(GameCanvas.screenWidth*2)) + (GameCanvas.screenWidth*2) : -screen.itemBounds[kind][2]-((screen.random.nextInt()>>>1)%(GameCanvas.screenWidth*2)) - (GameCanvas.screenWidth*2));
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
				if(x < -screen.itemBounds[kind][2])
					respawn();
			}
			else
			{
				x += speed;
				if(x > GameCanvas.screenWidth)
					respawn();
			}
			
			// Random vertical jitter of one pixel; the drift accumulates until respawn resets y to
			// baseY.
			if((((screen.random.nextInt()>>>1)%2) == 0))
				y--;
			else
				y++;
		}
    }
	
    public void draw(Graphics g)
    {
		if(active && screen.objsImage != null)
		{
			short drawY = (short)(y+screen.scrollY);
			// Skip birds wholly above or below the visible area after scrolling.
			if(((drawY+screen.itemBounds[kind][3]) > 0) && (drawY < GameCanvas.screenHeight))
			{
				g.setClip(x, drawY, screen.itemBounds[kind][2], screen.itemBounds[kind][3]);
				g.drawImage(screen.objsImage, x - screen.itemBounds[kind][0], drawY - screen.itemBounds[kind][1], Graphics.TOP | Graphics.LEFT);
			}
		}
    }
}
