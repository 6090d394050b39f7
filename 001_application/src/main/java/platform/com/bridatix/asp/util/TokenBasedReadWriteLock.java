/*
 * Read/write lock whose holders are identified by tokens from generateNextToken, not by lock
 * ownership. One ReentrantLock guards the list of read holders and the single write holder, and
 * two conditions wake waiting threads. Readers are keyed by thread or by a caller-supplied string,
 * and writers by thread. Each acquire returns a token that the matching unlock needs, and a repeat
 * acquire with the same key raises a count that each unlock lowers. Writers wait until no reader
 * and no other writer remains, while readers wait only while a writer holds the lock.
 */
package platform.com.bridatix.asp.util;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public abstract class TokenBasedReadWriteLock<T> {
	private final ReentrantLock mLock = new ReentrantLock();
	private final Condition mReadSignal = mLock.newCondition();
	private final Condition mWriteSignal = mLock.newCondition();

	/**
	 * One holder. The count starts at 1 for the acquire that creates it, and the record is dropped
	 * when unlocks bring it to zero.
	 */
	private static class TokenLockStruct {
		Thread mThread;
		String mExternalToken;
		Object mToken;
		int mReentrantCount = 1;
	}
	private final ArrayList<TokenLockStruct> mReadTokens = new ArrayList<TokenLockStruct>(5);
	private TokenLockStruct mWriteToken = null;
	
	
	/**
	 * This method is not thread safe; callers must hold mLock.
	 */
	private TokenLockStruct findReadTokenByThread(Thread thread) {
		final int len = mReadTokens.size();
		for (int i = 0; i < len; ++i) {
			TokenLockStruct ts = mReadTokens.get(i);
			if (ts.mThread == thread) {
				return ts;
			}
		}
		return null;
	}

	/**
	 * The first holder whose token equals the argument wins, so generateNextToken must not return
	 * equal tokens for two live holders.
	 */
	private TokenLockStruct findReadTokenByToken(T token) {
		final int len = mReadTokens.size();
		for (int i = 0; i < len; ++i) {
			TokenLockStruct ts = mReadTokens.get(i);
			if (ts.mToken.equals(token)) {
				return ts;
			}
		}
		return null;
	}
	
	/**
	 * Thread-keyed records have a null external token, and readLock(String) rejects empty strings,
	 * so the two kinds of reader never match each other.
	 */
	private TokenLockStruct findReadTokenByExternalToken(String externalToken) {
		final int len = mReadTokens.size();
		for (int i = 0; i < len; ++i) {
			TokenLockStruct ts = mReadTokens.get(i);
			if (StringUtils.equals(externalToken, ts.mExternalToken)) {
				return ts;
			}
		}
		return null;
	}
	
	public boolean threadHasReadLock() {
		Thread thread = Thread.currentThread();
		
		mLock.lock();
		try {
			return findReadTokenByThread(thread) != null;
		} finally {
			mLock.unlock();
		}
	}
	
	public T readLock() {
		Thread thread = Thread.currentThread();
		
		mLock.lock();
		try {
			TokenLockStruct ts = findReadTokenByThread(thread);
			if (ts != null) {
				++ts.mReentrantCount;
			} else {
				// A thread that holds the write lock may also take a read lock without waiting.
				while (mWriteToken != null) {
					if (mWriteToken.mThread == thread) {
						break;
					}
					try {
						// Interrupts are swallowed, and the loop rechecks the writer after every
						// wake-up.
						mWriteSignal.await();
					} catch (InterruptedException e) {
					}
				}
				
				ts = new TokenLockStruct();
				ts.mThread = thread;
				ts.mToken = generateNextToken();
				mReadTokens.add(ts);
			}
			
			return (T)ts.mToken;
		} finally {
			mLock.unlock();
		}
	}
	
	public T readLock(String externalToken) {
		if (StringUtils.isEmpty(externalToken)) {
			throw new IllegalArgumentException("Missing external token for lock request.");
		}
		
		mLock.lock();
		try {
			TokenLockStruct ts = findReadTokenByExternalToken(externalToken);
			if (ts != null) {
				++ts.mReentrantCount;
			} else {
				// External-token readers have no thread, so they wait for any writer, including
				// one on the calling thread.
				while (mWriteToken != null) {
					try {
						mWriteSignal.await();
					} catch (InterruptedException e) {
					}
				}
				
				ts = new TokenLockStruct();
				ts.mToken = generateNextToken();
				ts.mExternalToken = externalToken;
				mReadTokens.add(ts);
			}
			
			return (T)ts.mToken;
		} finally {
			mLock.unlock();
		}
	}
	
	public T writeLock() {
		Thread thread = Thread.currentThread();
		
		mLock.lock();
		try {
			// A second write acquire on the owning thread only raises the count.
			if (mWriteToken == null || mWriteToken.mThread != thread) {
				// Before trying to acquire a write lock on a thread, make sure you are not holding a read lock.
				TokenLockStruct readState = findReadTokenByThread(thread);
				if (readState != null) {
					throw new IllegalStateException("You should not try to acquire a write lock while holding a read lock.");
				}
				
				// Waiting ends only when no readers remain and no writer is registered.
				// External-token readers held by this same thread are not caught by the thread
				// check above and would block here.
				while (mReadTokens.size() > 0 || mWriteToken != null) {
					try {
						if (mWriteToken != null) {
							// Wait for the current writer to release before checking readers again.
							mWriteSignal.await();
						} else {
							// mReadSignal is signalled only when the last reader leaves.
							mReadSignal.await();
						}
					} catch (InterruptedException e) {
					}
				}
				
				mWriteToken = new TokenLockStruct();
				mWriteToken.mThread = thread;
				mWriteToken.mToken = generateNextToken();
			} else {
				++mWriteToken.mReentrantCount;
			}
			
			return (T)mWriteToken.mToken;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Throws for an unknown token and otherwise returns true.
	 */
	public boolean readUnlock(T token) {
		mLock.lock();
		try {
			boolean success = true;

			TokenLockStruct ts = findReadTokenByToken(token);
			if (ts == null) {
				throw new IllegalStateException("Read token is invalid. Cannot unlock.");
			} else {
				--ts.mReentrantCount;
				if (ts.mReentrantCount <= 0) {
					mReadTokens.remove(ts);
				}
				if (mReadTokens.size() == 0) {
					mReadSignal.signalAll();
				}
			}
			
			return success;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Throws unless the token equals the current writer's. When the count reaches zero, the writer
	 * is cleared and every thread waiting on mWriteSignal is woken, both readers and writers.
	 */
	public boolean writeUnlock(T token) {
		mLock.lock();
		try {
			boolean success = mWriteToken != null && mWriteToken.mToken.equals(token);
			if (!success) {
				throw new IllegalStateException("Write token is invalid. Cannot unlock.");
			} else {
				--mWriteToken.mReentrantCount;
				if (mWriteToken.mReentrantCount <= 0) {
					mWriteToken = null;
					mWriteSignal.signalAll();
				}
			}
			
			return success;
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Always called while mLock is held, so implementations run under the lock.
	 */
	protected abstract T generateNextToken();
}
