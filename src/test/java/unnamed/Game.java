package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts org.raldedex.Midlet the way MicroEmulator starts it (its own MIDlet class loader,
 * in-memory RecordStores), presses keys through the emulator and reads the game's state by
 * reflection, since the game's classes are not the test's classes.
 */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The game's letter keys that GameCanvas.keyToMask maps beside the arrows (2, 8, 4, 6, 5). */
	public static final int KEY_UP = 't', KEY_DOWN = 'b', KEY_LEFT = 'f', KEY_RIGHT = 'h', KEY_FIRE = 'g';

	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	private Game() {
	}

	/** Starts the game once per JVM; what it prints is kept for {@link #output()}. */
	public static synchronized void start() {
		if (MIDletBridge.getCurrentMIDlet() != null) {
			return;
		}
		PrintStream tee = new PrintStream(new Tee(System.out), true);
		System.setOut(tee);
		System.setErr(new PrintStream(new Tee(System.err), true));
		Headless.main(new String[] {"--resizableDevice", "320", "240", "org.raldedex.Midlet"});
		await("the canvas is shown", () -> get(type("unnamed.GameCanvas"), "instance") != null);
	}

	public static String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	public static Class<?> type(String name) {
		try {
			return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of an object, or a static field when the owner is a Class. */
	public static Object get(Object owner, String name) {
		try {
			Field f = field(owner, name);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	public static void set(Object owner, String name, Object value) {
		try {
			Field f = field(owner, name);
			f.set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Calls a method by name and argument count (int arguments are passed as Integer), through a
	 * method handle: after 15 calls of one method, Method.invoke makes an accessor class that fails
	 * to link under the MIDlet class loader (IllegalAccessError).
	 */
	public static Object call(Object owner, String name, Object... args) {
		for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						MethodHandle handle = MethodHandles.lookup().unreflect(m);
						return (Modifier.isStatic(m.getModifiers()) ? handle : handle.bindTo(owner)).invokeWithArguments(args);
					} catch (Throwable e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Runs code on the game's event thread, between two frames, and returns its result. */
	public static <T> T onGameThread(Callable<T> code) {
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		Object done = new Object();
		synchronized (done) {
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
				try {
					result[0] = code.call();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done.notifyAll();
				}
			});
			try {
				done.wait(10000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Starts the game, answers the splash's sound question (on or off) and waits for the title. */
	public static Object title(boolean music) {
		start();
		Object splash = awaitScreen("unnamed.SplashScreen");
		await("the splash asks for sound", () -> getInt(splash, "timer") == 25);
		press(music ? SOFT_LEFT : SOFT_RIGHT);
		return awaitScreen("unnamed.MainScreen");
	}

	/** The screen that GameCanvas draws now. */
	public static Object screen() {
		return get(type("unnamed.GameCanvas"), "currentScreen");
	}

	/** The screen once it is of the given class and done loading. */
	public static Object awaitScreen(String className) {
		await(className + " is shown", () -> screen().getClass().getName().equals(className) && getInt(screen(), "loadStage") >= 100);
		return screen();
	}

	public static void frames(int count) {
		try {
			Thread.sleep(count * 100L);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Presses and releases a key; the game sees the press in one frame. It waits for a frame
	 * without keys first: GameCanvas.updateKeys sees a press only if the frame before saw none.
	 */
	public static void press(int keyCode) {
		awaitNoKeys();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(1);
	}

	public static void awaitNoKeys() {
		Class<?> canvas = type("unnamed.GameCanvas");
		await("a frame without keys", () -> getInt(canvas, "keysPrevious") == 0 && getInt(canvas, "keysDown") == 0);
	}

	/** Holds a key until the condition holds. */
	public static void walk(int keyCode, String until, Callable<Boolean> condition) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		try {
			await(until, condition);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		}
	}

	/** Holds a key down for a number of frames. */
	public static void hold(int keyCode, int count) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		frames(count);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(1);
	}

	public static void await(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			frames(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The display's pixels now (ARGB, 320x240), read between two frames; not through
	 * MutableImage.getData, which keeps the pixels of its first call.
	 */
	public static int[] pixels() {
		return onGameThread(() -> {
			MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
			int[] argb = new int[320 * 240];
			image.getRGB(argb, 0, 320, 0, 0, 320, 240);
			return argb;
		});
	}

	private static final class Tee extends java.io.OutputStream {
		private final PrintStream target;

		Tee(PrintStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) {
			target.write(b);
			synchronized (output) {
				output.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			target.write(b, off, len);
			synchronized (output) {
				output.write(b, off, len);
			}
		}
	}
}
