package wrapper;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs one game of the suite in MicroEmulator inside the test JVM, with no display.
 * The suite is started as its JAD names it: WrapperMIDlet, with the JAD's properties, from the
 * compiled classes and resources, in a class loader of its own, so that each start has fresh
 * statics. The record stores outlive a start, as a phone's memory does, so that a second
 * Emulator in the same test is a restart.
 */
public final class Emulator implements EmulatorContext {
	/**
	 * Shared by all instances so that the stores outlive a start. It stays null until the first
	 * Emulator is built.
	 */
	private static RecordStoreManager records;

	/** The URLs the game handed to platformRequest */
	public final List<String> requests = new ArrayList<String>();

	private final DisplayComponent component = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();
	private final Common common = new Common(this);

	/** Starts the game of target/{jad} on a 240x320 screen. */
	public Emulator(String jad) {
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "wrapper.WrapperMIDlet", "--propertiesjad", "target/" + jad));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// This runs after initParams, which makes the in-memory manager, and before initMIDlet, so
		// the game opens its stores in the kept manager. The first start keeps its own manager,
		// and later starts take it over.
		if (records == null)
			records = common.getRecordStoreManager();
		else
			common.setRecordStoreManager(records);
		common.initMIDlet(true);
	}

	/** Forgets every record store, as on a new phone. */
	public static void wipe() {
		// Before the first Emulator there are no stores to forget.
		if (records != null)
			records.deleteStores();
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, leaving the game loop time to see each. */
	public void key(int code) {
		press(code);
		release(code);
	}

	/** Types keys one after another. */
	public void keys(int... codes) {
		for (int code : codes)
			key(code);
	}

	public void press(int code) {
		access().keyPressed(code);
		pause(150);
	}

	public void release(int code) {
		access().keyReleased(code);
		pause(150);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the condition holds; fails the test when it does not within the time. */
	public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so it is called at least once even when ms
		// is 0. The wait may overrun the deadline by about one 50 ms poll.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(50);
		}
	}

	/** What the screen shows now. */
	public BufferedImage screen() {
		// Pending changes are painted first, so the image holds the current frame.
		access().repaint();
		access().serviceRepaints();
		J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage();
		// The copy keeps the returned frame fixed while the game goes on drawing into the display
		// image.
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
		return copy;
	}

	/** True once the MIDlet has ended (the host shows its launcher again). */
	public boolean ended() {
		// No context at all also counts as ended.
		return MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher();
	}

	/** Ends the MIDlet as the host does. */
	public void destroy() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/** A static field of a game class, as the running suite holds it. */
	public Object get(String className, String field) throws Exception {
		Field f = gameClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** A field of an object of the running suite. */
	public static Object get(Object target, String field) throws Exception {
		// getDeclaredField sees only the fields a class declares itself, so superclasses are
		// searched too. A field in a subclass hides one of the same name further up.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(field);
	}

	public Class<?> gameClass(String name) throws ClassNotFoundException {
		// The suite lives in its own class loader. Loading the name from the test's loader would
		// give a separate class with its own statics.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/** A record of a store, or null when the store or the record does not exist. */
	public static byte[] record(String store, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure, including a missing store or record, gives null.
			return null;
		}
	}

	public DisplayComponent getDisplayComponent() {
		return component;
	}

	public InputMethod getDeviceInputMethod() {
		return input;
	}

	public DeviceDisplay getDeviceDisplay() {
		return display;
	}

	public FontManager getDeviceFontManager() {
		return fonts;
	}

	public InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		requests.add(url);
		return false;
	}
}
