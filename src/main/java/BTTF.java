import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The BTTF MIDlet class.
 */
public final class BTTF extends MIDlet {

	private static Display display;

	private TimeCircuitCanvas canvas;

	/**
	 * Contructor.
	 */
	public BTTF() {
	}

	/**
	 * Implementation of the MIDlet API
	 */
	public final void startApp() {
		// The canvas is reused when startApp runs again after a pause, because each new canvas
		// starts its own game thread.
		if (canvas == null)
			canvas = new TimeCircuitCanvas();
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}
	
	public final void pauseApp() {
		// nothing to do
	}
	
	public final void destroyApp(boolean unconditional) {
		if (canvas != null)
			canvas.stop();
	}

}
