package uicommon.com.bridatix.asp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared pool of background threads, made as they are needed and reused.
 */
public class CachedExecutorService {

	/**
	 * A cached pool has no upper bound on threads; idle threads end after sixty seconds.
	 */
	private static final ExecutorService INSTANCE = Executors.newCachedThreadPool();

	public static ExecutorService getInstance() {
		return INSTANCE;
	}
}
