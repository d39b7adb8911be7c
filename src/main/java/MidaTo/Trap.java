/*
 * The player's trap. update walks it along the ground, runs a jump arc, or runs the rope bounce.
 * The rope bounce drives the shared game.scrollY up a full screen and checks whether the apple was
 * caught. It then scrolls back, lands, spawns the next item and starts a blinking wait. It reads
 * and writes GameEngine fields: countdown, lives, state, phase, scrollY, score and applesCaught.
 * The public flags walking, jumping, onRope and bouncing choose which motion runs. draw shows the
 * sprite, or the rope and sprite in screen coordinates while on the rope.
 */
package MidaTo;

import javax.microedition.lcdui.Graphics;

public class Trap
{
    private GameEngine game;
    public byte direction;
    public short x, y;
    private short groundY;
	private byte speed;
	private byte phase;
	private byte stepCount = 2;
	public byte frame;
	public boolean jumping;
	public boolean onRope;
	public boolean walking;
	public byte jumpStartSpeed = 6;
	public byte jumpSpeed;
	public byte bungeeStartSpeed = 6;
	public byte velocity;
	public boolean bouncing;
	private byte ropeX = 11;
	private byte ropeEndY;
	private boolean visible;
	public boolean waiting;

    public Trap(GameEngine game)
    {
        this.game = game;
        // The ground line for the trap is derived from groundY, item 0's height and sprite 0's
        // height, less 3 pixels.
        groundY = (short)(game.groundY - game.itemBounds[0][3] + game.spriteBounds[0][3] - 3);
    }

    public void reset()
    {
        speed = game.mode;
        // Random x keeps the sprite on screen: 0 up to screenWidth minus sprite 0's width, minus
        // one.
        x = (short)(((game.random.nextInt()>>>1)%(GameCanvas.screenWidth-game.spriteBounds[0][2])));
        y = groundY;
		jumping = false;
		onRope = false;
		walking = false;
		visible = true;
		waiting = true;
		// update ends the blink once game.countdown is zero or below.
		game.countdown = 2;
		direction = (byte)(((game.random.nextInt()>>>1)%2));
		frame = 1;
		phase = 0;
    }

    public void update()
    {
		// blink while waiting for the countdown to run out
		if(waiting)
		{
			// Visibility flips on every update, so the trap flashes.
			visible = !visible;
			if(game.countdown <= 0)
			{
				waiting = false;
				// With no lives left, the end of the blink advances the game state.
				if(game.lives <= 0)
				{
					game.state++;
					game.phase = 0;
				}
			}
		}
		else if(!visible)
			visible = true;
		
		if(walking && !onRope)
		{
	        switch(direction)
	        {
				case 0:
					x -= speed;
					if(x < 0)
						x = 0;
					break;
				case 1:
					x += speed;
					if((x+game.itemBounds[frame][2]) > GameCanvas.screenWidth)
						x = (short)(GameCanvas.screenWidth-game.itemBounds[frame][2]);
	        }

			if(!jumping && !onRope)
			{
				// The phase cycles from 0 to 2*stepCount-1; with stepCount 2, phases 0,1,2,3 give
				// frames 0,0,1,1.
				if(phase < ((2*stepCount)-1))
					phase++;
				else
					phase = 0;
			
				frame = (byte)(phase/stepCount);
			}
		}
	
		if(jumping && !onRope)
		{
			frame = 0;
			// Starting from 6, the rises run 6,5,...,0,-1,...,-6 and sum to zero after 13 updates,
			// putting y back on groundY.
			y -= jumpSpeed;
			jumpSpeed--;
			
			// Landing needs y to hit groundY exactly, so the jump speeds must sum to zero.
			if(y == groundY)
			{
				frame = 1;
				jumping = false;
			}
		}
	
		if(onRope && !jumping)
		{
			if(bouncing)
			{
				// While the next rise keeps the trap below screenHeight minus item 3's height, the
				// trap itself moves up; past that, the scene scrolls.
				if((y-velocity) <= (GameCanvas.screenHeight-game.itemBounds[3][3]))
				{
					y -= velocity;
					velocity--;
					
					// Frame 2 shows while rising and frame 3 from the peak on.
					if(velocity > 0)
						frame = 2;
					else
						frame = 3;
				}
				else
				{
					game.scrollY += velocity;

					// Velocity drops by one until scrollY passes about half a screen, then grows
					// again. The scroll therefore speeds up and then slows; bouncing stops once
					// scrollY reaches minus screenHeight.
					if(game.scrollY > -GameCanvas.screenHeight/2-velocity)
						velocity--;
					else
						velocity++;

					if(game.scrollY <= -GameCanvas.screenHeight)
					{
						game.startFullAnimation();
						game.randomizeHillX();
						// A catch counts when the apple's horizontal center lies within the trap
						// width; every fifth catch adds enemies.
						if(game.itemSpawnX+game.itemBounds[10][2]/2 >= x && game.itemSpawnX+game.itemBounds[10][2]/2 <= x+game.itemBounds[frame][2])
						{
							game.applesCaught++;
							game.itemVisible = false;
							game.score += 500;
							if(game.applesCaught%5 == 0)
								game.createEnemies();
						}

						// Clearing bouncing hands control to the branch below, which scrolls back
						// and drops the trap.
						bouncing = false;
					}
				}
			}
			else
			{
				if(game.scrollY < 0)
				{
					game.scrollY += velocity;
	
					// This mirrors the upward rule, easing scrollY back toward zero.
					if(game.scrollY > -GameCanvas.screenHeight/2+velocity)
						velocity--;
					else
						velocity++;
				}
				else
				{
					// Once scrolled home, scrollY snaps to 0 and the trap itself falls as velocity
					// turns negative.
					game.scrollY = 0;
	
					y -= velocity;
					velocity--;
	
					if(velocity < 0)
						frame = 2;

					// Landing needs downward motion and y at or below groundY. It snaps y to the
					// ground and restarts the wait with countdown 4.
					if(velocity < 0 && y >= groundY)
					{
						game.spawnItem();

						y = groundY;
						frame = 1;
						game.countdown = 4;
						waiting = true;
						onRope = false;
					}
				}
			}
			

			// Frames other than 2 and 3 keep the previous ropeEndY.
			switch(frame)
			{
			case 2:
				ropeEndY = game.itemBounds[2][3];
				break;
			case 3:
				ropeEndY = 2;
				break;
			}



		}
    }

    public void draw(Graphics g)
    {
		if(game.objsImage != null && visible)
		{
			if(!onRope)
			{
				g.setClip(x, y+game.scrollY, game.itemBounds[frame][2], game.itemBounds[frame][3]);

				switch(direction)
				{
					case 0:
						// Direction 0 takes the sheet origin from itemBoundsAlt and the clip size
						// from itemBounds.
						g.drawImage(game.objsImage, x - game.itemBoundsAlt[frame][0], y+game.scrollY - game.itemBoundsAlt[frame][1], Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						g.drawImage(game.objsImage, x - game.itemBounds[frame][0], y+game.scrollY - game.itemBounds[frame][1], Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
                g.setColor(102, 51, 0);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// rope from the top of the screen (or the ground line) down to the trap
				for(byte i=0; i<3; i++)
					g.drawLine(x + ropeX + (i+1), (game.scrollY+game.groundY < 0) ? 0 : game.scrollY + game.groundY, x + ropeX + (i+1), y + ropeEndY);

				// On the rope, the trap is drawn at y without scrollY, so it stays put on screen
				// while the scene scrolls.
				g.setClip(x, y, game.itemBounds[frame][2], game.itemBounds[frame][3]);
				g.drawImage(game.objsImage, x - game.itemBounds[frame][0], y - game.itemBounds[frame][1], Graphics.TOP | Graphics.LEFT);
	
			}
		}

    }
}
