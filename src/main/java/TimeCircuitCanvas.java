/*
 * Runs the game screen: the constructor sets up state and images and starts a thread on run, which
 * loops until stop clears running. Each tick, run reads the key state that the key callbacks
 * record, then updates speed, car height, the travel sequence, the clock and the background
 * scroll, calls repaint and sleeps 40 ms. paint draws everything to an off-screen buffer and
 * copies it to the screen. The loop thread and paint share the fields; the key callbacks are the
 * only writers of gameAction and keyCode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The TimeCircuitCanvas class provides the main UI for the game.
 */
public final class TimeCircuitCanvas extends Canvas implements Runnable {

	/**
	 * Constructor.
	 */
	public TimeCircuitCanvas() {
		/* Initialize variables */
		setFullScreenMode(true);
		// Read after switching to full-screen mode, so the off-screen buffer is sized to the whole
		// screen.
		width = getWidth();
		height = getHeight();
		
		// The loop checks the bound before moving one pixel, so carY can reach one step past
		// either limit, 169 or 211.
		carY = 190;
		minCarY = 170;
		maxCarY = 210;
		
		// Two copies of the background sit 480 px apart and scroll together, giving a strip that
		// run keeps tiling.
		bgX1 = 0;
		bgX2 = 480;
		
		imageCache = new ImageCache();
		
		targetDate = new GameDate(1985, 10, 26, 1, 21);
		currentDate = new GameDate(1985, 10, 26, 1, 19);
		lastDate = new GameDate(1985, 10, 26, 1, 19);
		frameTick = 0;
		travelling = 0;
		
		eraCode = "fut";
		timeOfDay = "day";
		fluxText = "";
		
		// Car frames cycle 1 to 4 and pick the numbered image names; animTick counts ticks toward
		// the next frame.
		carFrame = 1;
		animTick = 1;
		speed = 1;
		travelTicks = 0;
		speedTicks = 0;
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		try {
			// If loading fails, only the message is printed and the images that were not loaded
			// stay null.
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
			
			bgImage1 = imageCache.loadImage("/now_fut_day.png");
			bgImage2 = imageCache.loadImage("/now_fut_day.png");
			
			carImage = imageCache.loadImage("/delorean" + carFrame + ".png");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		
		(new Thread(this)).start();
	}
	
	/**
	 * Calls the graphics' paint() method when necessary
	 * @param g the Graphics object to use
	 */
	public final void paint(Graphics g) {
		// While paused, every paint copies preset presetIndex into targetDate; an index outside
		// 0..7 leaves targetDate as it was.
		if (paused == 1) {
			/**
			 * OCT 26 1985 01:24
			 * NOV 05 1955 06:00
			 * OCT 26 1985 10:35
			 * OCT 21 2015 16:29
			 * OCT 26 1985 21:00
			 * NOV 12 1955 06:00
			 * SEP 02 1885 11:00
			 * OCT 27 1985 11:00
			 */
			if (presetIndex == 0) {
				targetDate.month = 10;
				targetDate.day = 26;
				targetDate.year = 1985;
				targetDate.hour = 1;
				targetDate.minute = 24;
			}
			
			if (presetIndex == 1) {
				targetDate.month = 11;
				targetDate.day = 5;
				targetDate.year = 1955;
				targetDate.hour = 6;
				targetDate.minute = 0;
			}
			
			if (presetIndex == 2) {
				targetDate.month = 10;
				targetDate.day = 26;
				targetDate.year = 1985;
				targetDate.hour = 10;
				targetDate.minute = 35;
			}
			
			if (presetIndex == 3) {
				targetDate.month = 10;
				targetDate.day = 21;
				targetDate.year = 2015;
				targetDate.hour = 16;
				targetDate.minute = 29;
			}
			
			if (presetIndex == 4) {
				targetDate.month = 10;
				targetDate.day = 26;
				targetDate.year = 1985;
				targetDate.hour = 21;
				targetDate.minute = 0;
			}
			
			if (presetIndex == 5) {
				targetDate.month = 11;
				targetDate.day = 12;
				targetDate.year = 1955;
				targetDate.hour = 6;
				targetDate.minute = 0;
			}
			
			if (presetIndex == 6) {
				targetDate.month = 9;
				targetDate.day = 2;
				targetDate.year = 1885;
				targetDate.hour = 11;
				targetDate.minute = 0;
			}
			
			if (presetIndex == 7) {
				targetDate.month = 10;
				targetDate.day = 27;
				targetDate.year = 1985;
				targetDate.hour = 11;
				targetDate.minute = 0;
			}			
		}
		
		/* Draw current frame on buffer */
		bufferGraphics.setColor(0x00ffffff);
		// Clears the buffer to white before drawing the layers back to front.
		bufferGraphics.fillRect(0, 0, width, height);
		// Both copies are drawn at their scroll offsets, so one fills the gap the other leaves.
		bufferGraphics.drawImage(bgImage1, bgX1, 0, Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawImage(bgImage2, bgX2, 0, Graphics.TOP | Graphics.LEFT);
		// The car keeps x = 3; only its height changes.
		bufferGraphics.drawImage(carImage, 3, carY, Graphics.TOP | Graphics.LEFT);
		
		/* Render debug info */
		bufferGraphics.setColor(0x00ff0000);
		bufferGraphics.setFont(font);
		// Shows speed - 1, so the resting speed of 1 reads as 0.
		bufferGraphics.drawString(String.valueOf(speed - 1), 3, height - 60, Graphics.TOP | Graphics.LEFT);
		bufferGraphics.drawString(fluxText, 3, height - 20, Graphics.TOP | Graphics.LEFT);
		
		if (paused == 1)
			bufferGraphics.drawString("P", 3, height - 40, Graphics.TOP | Graphics.LEFT);
		
		/* Render currently-set date */
		bufferGraphics.drawString(targetDate.toString(), 40, height - 60, Graphics.TOP | Graphics.LEFT);
		/* Render current date */
		bufferGraphics.setColor(0x0000ff00);
		bufferGraphics.drawString(currentDate.toString(), 40, height - 40, Graphics.TOP | Graphics.LEFT);
		/* Render last date */
		bufferGraphics.setColor(0x00ffff00);
		bufferGraphics.drawString(lastDate.toString(), 40, height - 20, Graphics.TOP | Graphics.LEFT);
		/* Draw the FPS */
		bufferGraphics.setColor(0x000000ff);
		
		FrameStats.frameCount++;
		// Counts paints over windows of at least 1000 ms; the shown value is the previous window's
		// count. Since lastFpsTime starts at 0, the very first paint closes a window with fps = 1.
		if (System.currentTimeMillis() - FrameStats.lastFpsTime >= 1000) {
			FrameStats.fps = FrameStats.frameCount;
			FrameStats.frameCount = 0;
			FrameStats.lastFpsTime = System.currentTimeMillis();
		}

		bufferGraphics.drawString(Long.toString(FrameStats.fps), 0, 0, Graphics.TOP | Graphics.LEFT);
		
		/* Blit buffer to the screen */
		g.drawImage(buffer, 0, 0, 0);
	}

	/**
	 * Implementation of the "main loop" for the game.
	 */
	public final void run() {
		// Each pass is one tick: input, speed, travel, animation, clock, scroll, repaint, then a
		// 40 ms sleep.
		while (running) {
			try {
				/* Handle user input */
				if (gameAction == Canvas.RIGHT) {
					if (paused == 0) {
						speedTicks++;
					} else if (paused == 1) {
						if (presetIndex <= 7)
							presetIndex++;
					}
				} else if (gameAction == Canvas.LEFT) {
					if (paused == 0) {
						speedTicks = 0;
						speed = speed - 4;
					} else if (paused == 1) {
						if (presetIndex >= 0)
							presetIndex--;
					}
				} else {
					speedTicks = 0;
					speed--;
				}

				/* Check speed to determine movement acceleration to apply */
				if (speed < 21) {
					accelStep = 1;
				} else if ((speed > 20) && (speed < 41)) {
					accelStep = 2;
				} else if ((speed > 40) && (speed < 61)) {
					accelStep = 3;
				} else if ((speed > 60) && (speed < 81)) {
					accelStep = 4;
				} else if (speed > 80) {
					accelStep = 5;
				}
				
				if ((gameAction == Canvas.RIGHT) && (speedTicks >= accelStep) && (paused == 0)) {
					speed++;
					speedTicks = 0;
				}

				/* Handle keyboard press */
				if ((keyCode == KEY_POUND) && (travelling == 0)) {
					travelling = 1;
				}
				
				if ((gameAction == Canvas.UP) && (carY >= minCarY) && (paused == 0)) {
					// Lifting speed to 2 undoes that tick's decay, so steering from rest keeps the
					// car animating and scrolling at 1 px per tick.
					if (speed <= 1) speed = 2;
					carY--;
				} else if ((gameAction == Canvas.DOWN) && (carY <= maxCarY) && (paused == 0)) {
					if (speed <= 1) speed = 2;
					carY++;
				}

				// Star pauses and 5 resumes; each works only from the opposite state.
				if ((keyCode == KEY_STAR) && (paused == 0)) {
					paused = 1;
				}

				if ((keyCode == KEY_NUM5) && (paused == 1)) {
					paused = 0;
				}

				/* Make sure we only go up to max speed */
				if (speed > 89) speed = 89;
				
				/* Make sure we do not go backward (last legal position is 1) */
				if (speed <= 0) speed = 1;

				/* do travel-time stuff if necessary */
				if ((speed == 89) && (travelling == 1)) {
					travelTicks++;
				} else {
					travelTicks = 0;
				}

				if ((speed == 89) && (travelTicks == 62)) {
					/* Jump to specified date */
					lastDate.copyFrom(currentDate);
					currentDate.copyFrom(targetDate);
					
					// Hours 7 to 21 count as day. Only the three listed years change eraCode;
					// other years keep the previous era. A 1955 date at 06:00 loads
					// "/now_20_night.png".
					if ((currentDate.hour >= 7) && (currentDate.hour <= 21)) {
						timeOfDay = "day";
					} else {
						timeOfDay = "night";
					}
					
					if (currentDate.year == 1985) {
						eraCode = "fut";
					} else if (currentDate.year == 1955) {
						eraCode = "20";
					} else if (currentDate.year == 1885) {
						eraCode = "w";
					}

					try {
						bgImage1 = imageCache.loadImage("/now_" + eraCode + "_" + timeOfDay + ".png");
						bgImage2 = imageCache.loadImage("/now_" + eraCode + "_" + timeOfDay + ".png");
					} catch (IOException e) {
						System.out.println(e.getMessage());
					}
					
					// Clearing travelling means a new # press is needed for the next trip.
					travelling = 0;
					travelTicks = 0;
				}

				/* Determine animation frame delay to use */
				if (speed < 22)
					frameDelay = 4;
				
				if ((speed > 21) && (speed < 42))
					frameDelay = 3;
				
				if ((speed > 41) && (speed < 62))
					frameDelay = 2;
				
				if (speed > 61)
					frameDelay = 1;

				/* Handle animation */
				if (speed > 1)
					animTick++;
				
				// animTick restarts at 1 and must reach frameDelay. With frameDelay 4 it goes 2,
				// 3, 4, so the frame changes every 3 ticks; with 2 or 1 it changes every tick.
				if ((speed > 1) && (animTick >= frameDelay)) {
					carFrame++;
					animTick = 1;
				}

				// Wraps after frame 4, so only frames 1 to 4 are used.
				if (carFrame == 5)
					carFrame = 1;

				try {
					// Reloading each tick is cheap because ImageCache returns the stored Image
					// after the first load.
					if (speed < 89)
						carImage = imageCache.loadImage("/delorean" + String.valueOf(carFrame) + ".png");
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}

				// At top speed the frame set follows travelTicks: 0 to 10 uses "_80_", 11 to 18
				// "tm", 19 to 39 "tm1", 40 to 62 "tm2". With no trip, travelTicks stays 0, so
				// "_80_" is used.
				if ((speed == 89) && (travelTicks < 11)) {
					try {
						carImage = imageCache.loadImage("/delorean_80_" + String.valueOf(carFrame) + ".png");
					} catch (IOException e) {
						System.out.println(e.getMessage());
					}
				}

				if ((speed == 89) && (travelTicks > 10) && (travelTicks < 19) && (travelling == 1)) {
					try {
						carImage = imageCache.loadImage("/delorean_tm_" + String.valueOf(carFrame) + ".png");
					} catch (IOException e) {
						System.out.println(e.getMessage());
					}
				}

				if ((speed == 89) && (travelTicks > 18) && (travelTicks < 40) && (travelling == 1)) {
					try {
						carImage = imageCache.loadImage("/delorean_tm1_" + String.valueOf(carFrame) + ".png");
					} catch (IOException e) {
						System.out.println(e.getMessage());
					}
				}

				if ((speed == 89) && (travelTicks > 39) && (travelTicks < 63) && (travelling == 1)) {
					try {
						carImage = imageCache.loadImage("/delorean_tm2_" + String.valueOf(carFrame) + ".png");
					} catch (IOException e) {
						System.out.println(e.getMessage());
					}
				}

				if (travelling == 1) {
					fluxText = "F";
				} else {
					fluxText = "E(#)";
				}

				/* Background scroll */
				if (speed > 0) {
					// Integer halving: speed 1 scrolls 0 px, so the scene is still at rest; speed
					// 89 scrolls 44 px per tick.
					bgX1 -= (speed / 2);
					bgX2 -= (speed / 2);
				}

				/* Update time */
				if (frameTick == ticksPerSecond) {
					currentDate.minute++;
					frameTick = 1;
				} else {
					frameTick++;
				}
				
				if (currentDate.minute == 60) {
					currentDate.hour++;
					currentDate.minute = 0;
				}
				
				if (currentDate.hour == 24) {
					currentDate.month++;
					currentDate.hour = 0;
				}
				
				if (currentDate.month == 13) {
					currentDate.year++;
					currentDate.month = 1;
				}
				
				if (currentDate.year == 10000)
					currentDate.year = 0;

				/* Do background scrolling */
				if (bgX1 < -241) bgX2 = 480 + bgX1;
				if (bgX2 < -241) bgX1 = 480 + bgX2;
				
				/* Invoke paint() method */
				repaint();
				
				/* Sleep 40 ms */
				try {
					// The sleep paces the loop; the outer catch prints the error and lets the next
					// tick run, so one failing tick does not end the game.
					Thread.sleep(40);
				} catch (Exception e) {
					// nothing
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ends the "main loop" for the game.
	 */
	public final void stop() {
		// The loop checks running only at the top, so it ends after the current tick.
		running = false;
	}
	
	/**
	 * Handle keyboard pressed event.
	 * @param keyCode the key code
	 */
	protected final void keyPressed(int keyCode) {
		// Only records the latest key; run polls it on its next tick.
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
	}

	/**
	 * Handle keyboard repeated event.
	 * @param keyCode the key code
	 */
	protected final void keyRepeated(int keyCode) {
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
	}

	/**
	 * Handle key released event.
	 * @param keyCode the key code
	 */
	protected final void keyReleased(int keyCode) {
		// Clears both values whatever key was released, which ends every held-key effect.
		gameAction = 0;
		this.keyCode = 0;
	}

	/* Screen dimensions */
	private int width;
	private int height;
	
	/* Game states */
	private volatile boolean running = true;
	/**
	 * 0 or 1; chooses whether LEFT and RIGHT change speed or presetIndex.
	 */
	private int paused = 0;
	private int presetIndex = 0;
	
	/* Car positions */
	private int carY;
	private int minCarY;
	private int maxCarY;
	
	/* Various other variables */
	private int bgX1;
	private int bgX2;
	
	private ImageCache imageCache;
	/**
	 * The dates are static, so every canvas instance shares them.
	 */
	private static GameDate targetDate;
	private static GameDate currentDate;
	private static GameDate lastDate;
	private int travelling;
	
	private int frameTick;
	/**
	 * Ticks per game minute.
	 */
	private int ticksPerSecond = 20;
	
	private String eraCode;
	private String timeOfDay;
	private int carFrame;
	private int animTick;
	private int speed;
	private int speedTicks;
	/**
	 * Ticks at top speed in the current trip; it selects the car images and triggers the jump at
	 * 62.
	 */
	private int travelTicks;
	private int frameDelay;
	private int accelStep;

	private int gameAction;
	private int keyCode;
	
	private String fluxText;
	
	/* Graphics */
	private Image bgImage1;
	private Image bgImage2;
	private Image carImage;
	
	private Font font;
	
	/**
	 * Graphics of buffer; all drawing goes here before the single copy to the screen.
	 */
	private Graphics bufferGraphics;
	private Image buffer;
}
