package stubs.device;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the device that starts the app: Robolectric's runner, set to create the manifest's content
 * providers before the application's onCreate, as Android does (Robolectric 4.18.1 has the switch,
 * AndroidTestEnvironment.setInstallContentProviders, but nothing in it turns it on). Its storage is
 * where the phone has it and the code names it, /storage/emulated/0 (Environment's external storage
 * and public directories), emptied at each start but for the folders that a phone's storage starts
 * with; its media store is MediaProvider.
 */
public class DeviceRunner extends RobolectricTestRunner {
	private static final File STORAGE = new File("/storage/emulated/0");
	/** The folders that a phone's storage starts with. */
	private static final String[] FOLDERS = {"DCIM", "Download", "Pictures", "Movies", "Music", "Documents"};

	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		final TestEnvironment environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		FileUtils.deleteDirectory(STORAGE);
		for (String folder : FOLDERS) {
			new File(STORAGE, folder).mkdirs();
		}
		final Class<?> storage = sandbox.bootstrappedClass(ShadowEnvironment.class);
		storage.getMethod("setExternalStorageDirectory", Path.class).invoke(null, STORAGE.toPath());
		storage.getMethod("setExternalStoragePublicDirectory", Path.class).invoke(null, STORAGE.toPath());
		super.beforeTest(sandbox, method, bootstrappedMethod);
		// This is set up after the application's onCreate, so unlike on Android, the media store
		// is missing while that runs.
		sandbox.bootstrappedClass(Robolectric.class).getMethod("setupContentProvider", Class.class, String.class)
				.invoke(null, sandbox.bootstrappedClass(MediaProvider.class), "media");
	}
}
