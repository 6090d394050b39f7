package com.bridatix.asp.common.util;

import java.util.Arrays;

/**
 * A growable array of ints. A sorted vector keeps its values in ascending order on insert, and a
 * unique one ignores the insert of a value it already holds. append adds at the end as given.
 */
public class IntVector {
	private final int mGrowBy;
	private final boolean mSorted;
	private final boolean mUnique;
	private int[] mValues;
	private int mSize;

	public IntVector(final int initialCapacity, final int growBy, final boolean sorted, final boolean unique) {
		// Capacity and growth are at least 1, so insertAt always finds room after growing.
		mValues = new int[Math.max(initialCapacity, 1)];
		mGrowBy = Math.max(growBy, 1);
		mSorted = sorted;
		mUnique = unique;
	}

	public IntVector(final IntVector copy) {
		// The array is cloned, so the copy and the original change independently.
		mValues = copy.mValues.clone();
		mSize = copy.mSize;
		mGrowBy = copy.mGrowBy;
		mSorted = copy.mSorted;
		mUnique = copy.mUnique;
	}

	public int size() {
		return mSize;
	}

	public int elementAt(final int index) {
		if (index >= mSize) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return mValues[index];
	}

	public void append(final int value) {
		insertAt(mSize, value);
	}

	public void insert(final int value) {
		if (!mSorted) {
			if (!mUnique || find(value) < 0) {
				append(value);
			}
			return;
		}
		// Only the used part is searched; slots beyond mSize hold stale values.
		final int pos = Arrays.binarySearch(mValues, 0, mSize, value);
		if (pos < 0) {
			// -pos - 1 is the insertion point: inserting 4 into [1, 3, 5] gives -3 and index 2.
			insertAt(-pos - 1, value);
		} else if (!mUnique) {
			// Without the unique flag a duplicate goes next to an equal value.
			insertAt(pos, value);
		}
	}

	/** Removes the value (its first occurrence), not the element at that index. */
	public void remove(final int value) {
		final int pos = find(value);
		if (pos >= 0) {
			removeElementAt(pos);
		}
	}

	public void remove(final IntVector values) {
		for (int i = 0; i < values.mSize; ++i) {
			// Each value removes one occurrence, so [2, 2] removes two 2s.
			remove(values.mValues[i]);
		}
	}

	public void removeElementAt(final int index) {
		if (index >= mSize) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// Later elements shift left by one.
		System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
		--mSize;
	}

	public void removeAll() {
		// Values stay in the array but lie beyond mSize.
		mSize = 0;
	}

	/** The index of the value, or a negative number when it is absent. */
	public int find(final int value) {
		if (mSorted) {
			int pos = Arrays.binarySearch(mValues, 0, mSize, value);
			// binarySearch may land on any of several equal values, so this walks back to the
			// first.
			while (pos > 0 && mValues[pos - 1] == value) {
				--pos;
			}
			return pos < 0 ? -1 : pos;
		}
		for (int i = 0; i < mSize; ++i) {
			if (mValues[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(final int value) {
		return find(value) >= 0;
	}

	public int[] toArray() {
		return Arrays.copyOf(mValues, mSize);
	}

	private void insertAt(final int index, final int value) {
		if (mSize == mValues.length) {
			// Growth is by a fixed step: capacity 4 with growBy 4 becomes 8.
			mValues = Arrays.copyOf(mValues, mSize + mGrowBy);
		}
		// Elements from index on shift right by one to open the slot.
		System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
		mValues[index] = value;
		++mSize;
	}
}
