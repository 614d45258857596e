/*
 * Plays the BTTF MIDlet end to end in MicroEmulator's headless launcher, sending key events
 * straight to the TimeCircuitCanvas and reading its private fields by reflection. The tests run in
 * name order and share one canvas started once in startMIDlet, so each test begins in whatever
 * state the one before left. The helpers poll a condition every millisecond until the 30-second
 * deadline, and timeWhen and minuteChange record the wall-clock time at which their condition
 * first held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the real BTTF MIDlet, started once in MicroEmulator as the phone does, with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BTTFTest {

	/**
	 * Milliseconds allowed for every waitFor and for each polling loop in the tests.
	 */
	private static final long DEADLINE = 30000;
	/**
	 * Destinations in presetIndex order, 0 to 7.
	 */
	private static final String[] PRESETS = { "OCT 26 1985 01:24", "NOV 05 1955 06:00", "OCT 26 1985 10:35",
			"OCT 21 2015 16:29", "OCT 26 1985 21:00", "NOV 12 1955 06:00", "SEP 02 1885 11:00", "OCT 27 1985 11:00" };

	private static TimeCircuitCanvas canvas;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "BTTF" });
		// Polls until the current displayable is the game canvas and fails after DEADLINE.
		waitFor("TimeCircuitCanvas shown", () -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof TimeCircuitCanvas);
		canvas = (TimeCircuitCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	@Test
	public void test1StartShowsCanvasWithPictures() throws Exception {
		assertEquals(240, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
		Image bg = (Image) get("bgImage1");
		// The background is 480 pixels wide, twice the 240-pixel screen.
		assertEquals(480, bg.getWidth());
		assertTrue(get("carImage") instanceof Image);

		Image screen = Image.createImage(240, 320);
		canvas.paint(screen.getGraphics());
		int[] drawn = new int[1], picture = new int[1];
		// Pixel (120,20) of the painted screen must equal the same pixel of the background, so the
		// background is drawn unshifted there.
		screen.getRGB(drawn, 0, 1, 120, 20, 1, 1);
		bg.getRGB(picture, 0, 1, 120, 20, 1, 1);
		assertEquals(picture[0], drawn[0]);

		MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		phone.pauseApp();
		phone.startApp();
		// Exactly one thread is inside TimeCircuitCanvas.run after the pause and resume, so
		// resuming does not start a second loop.
		assertEquals(1, gameLoops());
	}

	@Test
	public void test2DriveAcceleratesBrakesAndCoasts() throws Exception {
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		// The speed field holds the shown speed plus one, so 89 is a shown 88 and 1 is a shown 0.
		// fast times speeds 2 to 12 and slow times 71 to 81.
		long at2 = timeWhen(2), fast = timeWhen(12) - at2;
		long at71 = timeWhen(71), slow = timeWhen(81) - at71;
		assertTrue("steps slow down: " + fast + " ms vs " + slow + " ms", slow > 2 * fast);
		timeWhen(89);
		// Keeps the key held for 300 ms to show the speed does not pass 89.
		Thread.sleep(300);
		assertEquals("shown speed stops at 88", 89, getInt("speed"));

		canvas.keyReleased(0);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		int last = getInt("speed");
		boolean stepOfFour = false;
		long end = System.currentTimeMillis() + DEADLINE;
		// 89 minus 1 is 88, which is 22 steps of 4, so braking in steps of 4 lands exactly on 1.
		while (last > 1 && System.currentTimeMillis() < end) {
			int now = getInt("speed");
			assertEquals("brakes in steps of 4", 0, (last - now) % 4);
			// Requires at least one single step of 4 to be seen, since samples taken between steps
			// differ by 0.
			stepOfFour |= last - now == 4;
			last = now;
		}
		assertTrue(stepOfFour);
		Thread.sleep(300);
		assertEquals("braking at standstill stays at 0", 1, getInt("speed"));

		canvas.keyReleased(0);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		timeWhen(15);
		canvas.keyReleased(0);
		waitFor("coasts to standstill", () -> getInt("speed") == 1);
	}

	@Test
	public void test3SteerStaysInLane() throws Exception {
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		// The car's lane spans carY 169 to 211. The wait, sleep and recheck show it stops at the
		// edge while the key is still held.
		waitFor("steers up to the lane's edge", () -> getInt("carY") == 169);
		Thread.sleep(300);
		assertEquals(169, getInt("carY"));
		canvas.keyReleased(0);

		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		waitFor("steers down to the lane's edge", () -> getInt("carY") == 211);
		Thread.sleep(300);
		assertEquals(211, getInt("carY"));
		canvas.keyReleased(0);
	}

	@Test
	public void test4PausePicksDestination() throws Exception {
		press(Canvas.KEY_STAR, () -> getInt("paused") == 1);
		for (int i = 0; i < PRESETS.length; i++)
			assertEquals(PRESETS[i], pickPreset(i));
		// Going from index 7 back to 1 steps left six times.
		assertEquals(PRESETS[1], pickPreset(1));
		press(Canvas.KEY_NUM5, () -> getInt("paused") == 0);

		// Pressing 5 while running must neither pause nor change the chosen destination.
		canvas.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(300);
		canvas.keyReleased(Canvas.KEY_NUM5);
		assertEquals(0, getInt("paused"));
		assertEquals(1, getInt("presetIndex"));
		assertEquals(PRESETS[1], get("targetDate").toString());
	}

	@Test
	public void test5TimeTravelToDestination() throws Exception {
		press(Canvas.KEY_STAR, () -> getInt("paused") == 1);
		assertEquals("NOV 05 1955 06:00", pickPreset(1));
		press(Canvas.KEY_NUM5, () -> getInt("paused") == 0);
		press(Canvas.KEY_POUND, () -> "F".equals(get("fluxText")));

		// The old image reference is kept so the era change can be detected by identity.
		Object era1985 = get("bgImage1");
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		String left = null;
		long end = System.currentTimeMillis() + DEADLINE;
		while (System.currentTimeMillis() < end) {
			/* the game thread copies the date field by field: keep only samples read alike twice */
			String before = get("currentDate").toString(), after = get("currentDate").toString();
			// Stops as soon as the date has left 1985. left then holds the last sample read the
			// same twice before the jump.
			if (!after.contains(" 1985 "))
				break;
			if (before.equals(after))
				left = after;
		}
		canvas.keyReleased(0);

		// Only the tens digit of the minute is checked, so minutes that pass after arrival do not
		// fail the test.
		assertTrue(get("currentDate").toString().startsWith("NOV 05 1955 06:0"));
		assertEquals(left, get("lastDate").toString());
		waitFor("background of the era", () -> get("bgImage1") != era1985);
		// assertSame holds only if the cache returns the same Image instance for the same path.
		assertSame(((ImageCache) get("imageCache")).loadImage("/now_20_night.png"), get("bgImage1"));
		waitFor("flux capacitor empty again", () -> "E(#)".equals(get("fluxText")));
	}

	@Test
	public void test6ClockMovesOneMinuteEvery20Ticks() throws Exception {
		// The first minuteChange only aligns to a minute boundary. Three full intervals follow,
		// and the shortest of them is kept.
		long shortest = Long.MAX_VALUE, start = minuteChange();
		for (int i = 0; i < 3; i++) {
			long next = minuteChange();
			shortest = Math.min(shortest, next - start);
			start = next;
		}
		// 20 ticks of 40 ms make 800 ms, checked with a 700 to 1100 ms tolerance.
		assertTrue("20 ticks of 40 ms a minute: " + shortest + " ms", shortest >= 700 && shortest < 1100);
	}

	@Test
	public void test7ExitEndsTheGameLoop() throws Exception {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		waitFor("game loop ends", () -> gameLoops() == 0);
	}

	/**
	 * Counts the frames of TimeCircuitCanvas.run across the stacks of all live threads.
	 */
	private static int gameLoops() {
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement call : stack)
				if (call.getClassName().equals("TimeCircuitCanvas") && call.getMethodName().equals("run"))
					loops++;
		return loops;
	}

	/** Steps right or left while paused until the preset index is i; returns the destination then shown. */
	private static String pickPreset(int i) throws Exception {
		// Moves one step at a time and waits for the index to change before releasing, so no step
		// is lost or doubled.
		while (getInt("presetIndex") != i) {
			int from = getInt("presetIndex");
			press(canvas.getKeyCode(from < i ? Canvas.RIGHT : Canvas.LEFT), () -> getInt("presetIndex") != from);
		}
		canvas.paint(Image.createImage(240, 320).getGraphics());
		return get("targetDate").toString();
	}

	/**
	 * Holds the key until the condition is true, then releases it.
	 */
	private static void press(int keyCode, Callable<Boolean> until) throws Exception {
		canvas.keyPressed(keyCode);
		waitFor("key " + keyCode, until);
		canvas.keyReleased(keyCode);
	}

	private static long timeWhen(int speed) throws Exception {
		// Uses >= because the speed can pass a value between two samples.
		waitFor("speed " + speed, () -> getInt("speed") >= speed);
		return System.currentTimeMillis();
	}

	private static long minuteChange() throws Exception {
		int minute = ((GameDate) get("currentDate")).minute;
		waitFor("minute", () -> ((GameDate) get("currentDate")).minute != minute);
		return System.currentTimeMillis();
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + DEADLINE;
		// Any exception thrown by the condition propagates at once instead of being retried.
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	private static Object get(String name) throws Exception {
		// getDeclaredField sees only fields declared in TimeCircuitCanvas itself, not inherited
		// ones.
		Field field = TimeCircuitCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	private static int getInt(String name) throws Exception {
		// The named field must hold an int, or the cast fails.
		return ((Integer) get(name)).intValue();
	}
}
