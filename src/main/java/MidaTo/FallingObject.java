package MidaTo;

import javax.microedition.lcdui.Graphics;

public class FallingObject
{
	private GameEngine game;

	public byte   variant;
	public short  xPos;
	public short  yPos;
	private short  startY;

	private byte   speed;
	private byte   frameCount = 2;
	public byte   frame;
	public byte   spriteIndex;
	public byte   type;

	private byte   swayAmplitude;
	private byte   swayPhase;
	private boolean  movingLeft;

	public boolean  active;

	public FallingObject(GameEngine game, byte type)
	{
		this.game = game;
		this.type = type;
		startY = (short)(game.groundY - game.itemBounds[this.type == 0 ? 4 : 6][3] + game.spriteBounds[0][3] - 3); //start at spawn
	}

	public void reset()
	{
		// --- determine random attributes ---
		speed = (byte)Math.max(1, ((game.random.nextInt() >>> 1) % 3) + (game.mode - 1)); //speed scaled with difficulty, at least 1
		variant = (byte)((game.random.nextInt() >>> 1) % 2);                         //variant selects the bounds table
		movingLeft= variant == 0;                                                    //direction dependent on variant
		spriteIndex = (type == 0 ? (byte)4 : (byte)6);                              //first sprite index for this type

		// --- random starting x-position off screen ---
		xPos = (short)(movingLeft ? GameCanvas.screenWidth + (game.random.nextInt() >>> 1) % (GameCanvas.screenWidth / 2) : -game.itemBounds[spriteIndex][2] - (game.random.nextInt() >>> 1) % (GameCanvas.screenWidth / 2));

		// --- set up oscillation for type 0 ---
		if (type == 0)
		{
			swayAmplitude = (byte)(8 + (game.random.nextInt() >>> 1) % 3);  
			swayPhase = swayAmplitude;
		}

		// --- fixed vertical position ---
		yPos = startY;

		// --- mark active ---
		active = true;
	}

	public void update()
	{
		if (!active) return;

		// --- vertical movement logic ---
		switch (type)
		{
			case 0: //bouncing
				// Phase falls from the amplitude down to one below its negative, so the object
				// rises and then drops. With an amplitude of 8, the steps subtracted are 8+7+…−8 =
				// 0, so the bounce lands back on startY.
				yPos -= swayPhase;
				if (swayPhase <= swayAmplitude)
				{
					swayPhase--;
					if (swayPhase < -swayAmplitude)
					{
						yPos = startY; //reset to start y
						swayPhase = swayAmplitude; //reset sway phase
					}
				}
				spriteIndex = (byte)(swayPhase >= 0 ? 4 : 5); //animate two frames
				break;

			case 1: //frame animated
				// Frame cycles 0..3, and frame/2 gives sprite 6,6,7,7, so each sprite holds for
				// two updates.
				if (frame < 2 * frameCount - 1) frame++; else frame = 0; //wrap frame
				spriteIndex = (byte)(6 + (frame / frameCount));         //animate two frames
				break;
		}

		// --- horizontal movement ---
		if (movingLeft)
		{
			xPos -= speed;
			//turf out of scrn
			if (xPos < -game.itemBounds[spriteIndex][2]) 
				reset();
		}
		else
		{
			xPos += speed;
			//turf out of scrn
			if (xPos > GameCanvas.screenWidth) 
				reset();
		}
	}

	public void draw(Graphics g)
	{
		if (!active || game.objsImage == null) return;

		short drawnY = (short)(yPos + game.scrollY);
		if (drawnY + game.itemBounds[spriteIndex][3] <= 0 || drawnY >= GameCanvas.screenHeight) 
			return;

		// The clip limits drawing to one sprite; the sheet is shifted so that sprite's bounds land
		// at xPos, drawnY.
		g.setClip(xPos, drawnY, game.itemBounds[spriteIndex][2], game.itemBounds[spriteIndex][3]);
		switch (variant)
		{
			case 0: g.drawImage(game.objsImage, xPos - game.itemBounds[spriteIndex][0], drawnY - game.itemBounds[spriteIndex][1], Graphics.TOP | Graphics.LEFT); break;
			case 1: g.drawImage(game.objsImage, xPos - game.itemBoundsAlt[spriteIndex][0], drawnY - game.itemBoundsAlt[spriteIndex][1], Graphics.TOP | Graphics.LEFT); break;
		}
	}
}
