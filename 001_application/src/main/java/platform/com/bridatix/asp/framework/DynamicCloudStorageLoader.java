/*
 * Creates CloudStorageSync plugin instances for a storage provider, first from a jar in the app's
 * private cloudplugins directory through a DexClassLoader, then from the app's own class path.
 * Class loaders are cached per jar file in a static map of weak references, so a loader is reused
 * while something still holds it and rebuilt after it is collected. isStorageProviderLoaded only
 * inspects that cache and loads nothing; newInstanceOf sets the application context on any plugin
 * it returns.
 */
package platform.com.bridatix.asp.framework;

import android.content.Context;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.util.Log;

public class DynamicCloudStorageLoader {
	private static final String	TAG						= "mfl_DynamicCloudStorageLoader";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_CLOUD;
	private static final String	CLOUDPLUGINS_DIR		= "cloudplugins";
	
	public static final boolean USE_PLUGIN_DEBUG_FLAVOR = false;
	
	/**
	 * Values are weak, so a loader can be collected once nothing references it; its entry then
	 * yields null and a new loader is built. Access goes through the synchronized helpers below.
	 */
	private static final HashMap<File, WeakReference<DexClassLoader>> sClassLoaders = new HashMap<File, WeakReference<DexClassLoader>>();
	
	/**
	 * Returns true only when a live cached loader exists for the jar; a null provider, an empty
	 * jar name, a jar never loaded or a collected loader all give false.
	 */
	public static boolean isStorageProviderLoaded(StorageProviderInfo cloudStorageType, Context appContext) {
		String pluginJarFilename = null;
		if (cloudStorageType != null) {
			pluginJarFilename = cloudStorageType.getJarName();
		}

		if (StringUtils.isEmpty(pluginJarFilename)) {
			if (LOG_LEVEL.value() <= android.util.Log.ERROR) {
				Log.e(TAG, "::newInstanceOf: Cannot load plugin becuase jar name is empty");
			}
			return false;
		}
		
		File dexInternalStoragePath = new File(appContext.getDir(CLOUDPLUGINS_DIR, Context.MODE_PRIVATE), pluginJarFilename);
		DexClassLoader loader = getClassLoaderForPath(dexInternalStoragePath);
		if (loader != null) {
			return true;
		} else {
			return false; 
		}
	}

	/**
	 * Shares the class lock with newInstanceOf, so cache reads and writes never interleave with a
	 * load.
	 */
	private static synchronized DexClassLoader getClassLoaderForPath(File dexInternalStoragePath) {
		WeakReference<DexClassLoader> dexClassLoaderWeakRef = sClassLoaders.get(dexInternalStoragePath);
		return ((dexClassLoaderWeakRef != null) ? dexClassLoaderWeakRef.get() : null);
	}
	
	private static synchronized  void putClassLoaderForPath(File dexInternalStoragePath, DexClassLoader classLoader) {
		WeakReference<DexClassLoader> dexClassLoaderWeakRef = new WeakReference<DexClassLoader>(classLoader);
		sClassLoaders.put(dexInternalStoragePath, dexClassLoaderWeakRef);
	}
	
	/**
	 * Holding the class lock for the whole method keeps two callers from building two loaders for
	 * the same jar.
	 */
	public synchronized static CloudStorageSync newInstanceOf(StorageProviderInfo cloudStorageType, Context appContext) {

		CloudStorageSync plugin = null;
		if (cloudStorageType != null) {
			// The same private directory holds both the plugin jars and the optimized output.
			final File optimizedDexOutputPath = appContext.getDir(CLOUDPLUGINS_DIR, Context.MODE_PRIVATE);
			String pluginJarFilename = cloudStorageType.getJarName();
			if (StringUtils.isNotEmpty(pluginJarFilename)) {
				File dexInternalStoragePath = new File(appContext.getDir(CLOUDPLUGINS_DIR, Context.MODE_PRIVATE), pluginJarFilename);
				if (dexInternalStoragePath.exists()) {
					// Only jars reporting API version 2 on the device are loaded dynamically; any
					// other version falls through to the class path.
					if (cloudStorageType.getApiVersionOnDevice() == 2) {
						try {
							// In the Dalvik runtime DexClassLoader creates an optimized ODEX version of the targeted DEX file
							// and stores that optimized version in the directory supplied to the constructor.
							// Creation of this ODEX file takes a long time, so we cache the DexClassLoader to avoid re-parsing
							// that same DEX file repeatedly.
							DexClassLoader cl = getClassLoaderForPath(dexInternalStoragePath);
							// Null on first use of this jar or after the cached loader was
							// collected.
							if (cl == null) {
								cl = new DexClassLoader(
												dexInternalStoragePath.getAbsolutePath(), 
												optimizedDexOutputPath.getAbsolutePath(), 
												null, 
												appContext.getClassLoader());
								putClassLoaderForPath(dexInternalStoragePath, cl);
							}
							// getMain names the plugin class, which needs an accessible
							// no-argument constructor; any failure is logged and leaves plugin
							// null for the fallback.
							plugin = (CloudStorageSync) cl.loadClass(cloudStorageType.getMain()).newInstance();
						} catch (ClassNotFoundException e) {
							if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
								Log.d(TAG, "Plugin [" + pluginJarFilename + "] not available. Will try again.");
							}
						} catch (Throwable e) {
							if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
								Log.d(TAG, "Failed to load [" + pluginJarFilename + "].", e);
							}
						}
					} else if (LOG_LEVEL.value() <= android.util.Log.ERROR) {
						Log.e(TAG, "::newInstanceOf: Skipped dynamic plugin loading because API version does not match.");
					}
				} else {
					if (LOG_LEVEL.canLog(android.util.Log.ERROR)) { 
						Log.e(TAG, "::newInstanceOf: Skipped dynamic plugin loading because jar file does not exist.");
					}
				}
			}
			// Reached after a missing jar, an empty jar name, a wrong API version or a failed
			// load.
			if (plugin == null) {
				plugin = loadFromClassPath(cloudStorageType);
			}
			if (plugin != null) {
				plugin.setApplicationContext(appContext.getApplicationContext());
			}
		}
		
		return plugin;
	}

	/**
	 * Returns null when the class cannot be found, instantiated or cast; only the exception's
	 * cause is logged.
	 */
	private static CloudStorageSync loadFromClassPath(StorageProviderInfo cloudStorageType) {
		CloudStorageSync result = null;  
		try {
			result = (CloudStorageSync) Class.forName(cloudStorageType.getMain()).newInstance();
			if (LOG_LEVEL.value() <= android.util.Log.DEBUG) {
				Log.d(TAG, "Loaded [" + cloudStorageType.getMain() + "] from classpath.");
			}
		} catch (Exception e) {
			if (LOG_LEVEL.value() <= android.util.Log.ERROR) {
				Log.e(TAG, "Failed to load \"" + cloudStorageType.getMain()+ "] from class path. + ", e.getCause());
			}
		}
		return result;
	}
	
	private DynamicCloudStorageLoader() {}
}
