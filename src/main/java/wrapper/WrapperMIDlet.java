package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The suite's only MIDlet. It creates the {@link Wrapped} game that the application property
 * {@link #WRAPPED_PROPERTY} names, once, and passes the life-cycle calls on to it; the game reaches
 * the MIDlet's services through the handle methods.
 */
public class WrapperMIDlet extends MIDlet {
	/** The application property that names the game's entry class */
	public static final String WRAPPED_PROPERTY = "Wrapped-Class";

	private static WrapperMIDlet instance;

	private Wrapped wrapped;

	public WrapperMIDlet() {
		// Set on construction, so the game created later in startApp can reach the MIDlet through
		// getInstance.
		instance = this;
	}

	public static WrapperMIDlet getInstance() {
		return instance;
	}

	protected void startApp() throws MIDletStateChangeException {
		// The game is created only on the first start; a resume after a pause reuses it.
		if (wrapped == null) {
			String name = getAppProperty(WRAPPED_PROPERTY);
			try {
				wrapped = (Wrapped) Class.forName(name).newInstance();
			} catch (Exception e) {
				// Any failure refuses the start, including a missing property or a class that is
				// not a Wrapped.
				throw new MIDletStateChangeException("Cannot start " + name + ": " + e);
			}
		}
		wrapped.startApp();
	}

	protected void pauseApp() {
		// Pause and destroy can come before a game exists; then there is nothing to pass them to.
		if (wrapped != null)
			wrapped.pauseApp();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (wrapped != null)
			wrapped.destroyApp(unconditional);
	}

	public boolean handlePlatformRequest(String url) throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public void handleNotifyDestroyed() {
		notifyDestroyed();
	}

	public String handleGetAppProperty(String key) {
		return getAppProperty(key);
	}
}
