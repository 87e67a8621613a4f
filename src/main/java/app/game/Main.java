/*
 * Starts the game once by binding the MIDlet's display, showing a new GameScreen and running it on
 * its own thread. destroyApp forwards to the game loop's quitApp. openResource loads bundled files
 * relative to the class of the stored instance, so startApp must have run before it is called.
 */
package app.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class Main implements Wrapped {
	public static Display display = null; // instance da tela do celular

	private static Main instance;    // instance do MIDlet

	public static GameScreen gameLoop; // loop do jogo

	public void startApp() {
		// A non-null display means startup already ran, so a repeated startApp creates no second
		// screen or thread.
		if( display != null )
			return;

		display = Display.getDisplay( WrapperMIDlet.getInstance() );
		instance = this;
		gameLoop = new GameScreen();

		display.setCurrent( gameLoop );

		new Thread( gameLoop ).start();
	}

	public void pauseApp() {
	}

	public static Main getInstance() {
		return instance;
	}

	public void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
		gameLoop.quitApp(); // c parar
	}

	public static InputStream openResource( String fileName ) throws IOException {
		final Class c = getInstance().getClass();
		// A name with a leading slash gets "/a" and any other name gets "/a/", so both forms
		// resolve under the same folder.
		final String path = fileName.startsWith( "/" ) ? "/a" : "/a/" ;

		return c.getResourceAsStream( path + fileName );
	}
}
