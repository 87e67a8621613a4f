package wrapper;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game started by {@link WrapperMIDlet}: the MIDlet passes its life-cycle calls on to it.
 */
public interface Wrapped {
	/**
	 * Called on every start and every resume, not only the first.
	 */
	public void startApp() throws MIDletStateChangeException;

	public void pauseApp();

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
