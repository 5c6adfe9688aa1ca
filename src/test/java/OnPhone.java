import java.lang.reflect.InvocationTargetException;
import java.util.function.IntConsumer;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test of a class on the emulated phone. MicroEmulator starts GameMIDlet as a phone
 * does (game.jad's properties, the emulator's own MIDlet class loader and an in-memory record
 * store); the test class is then loaded again by the MIDlet's class loader, so its code sees the
 * running game's classes. Surefire gives each test class a fresh JVM, so each starts a new game.
 */
public class OnPhone extends BlockJUnit4ClassRunner {
	private static ClassLoader midletLoader;

	public OnPhone(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	static synchronized ClassLoader boot() {
		if (midletLoader == null) {
			org.microemu.app.Headless.main(new String[] {"GameMIDlet", "--propertiesjad", "game.jad"});
			javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
			final org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			midletLoader = midlet.getClass().getClassLoader();
			try {
				Class<?> phone = midletLoader.loadClass("Phone");
				phone.getField("keyDown").set(null, (IntConsumer) display::keyPressed);
				phone.getField("keyUp").set(null, (IntConsumer) display::keyReleased);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return midletLoader;
	}

	@Override
	protected Statement methodInvoker(final FrameworkMethod method, Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				Class<?> onPhone = boot().loadClass(method.getDeclaringClass().getName());
				try {
					onPhone.getMethod(method.getName()).invoke(onPhone.getConstructor().newInstance());
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
	}
}
