/**
 * Static counters that paint updates to measure frames drawn per second.
 */
public final class FrameStats {
	static long fps;
	static long frameCount;
	static long lastFpsTime;
}
