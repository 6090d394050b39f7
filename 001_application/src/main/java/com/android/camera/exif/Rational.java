/*
 * Holds a fraction as two longs, kept exactly as given and never reduced. Because equals compares
 * both parts exactly, 1/2 and 2/4 are unequal.
 */
package com.android.camera.exif;

public class Rational {
    private final long mNumerator;
    private final long mDenominator;

    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public Rational(Rational r) {
        mNumerator = r.mNumerator;
        mDenominator = r.mDenominator;
    }

    public long getNumerator() {
        return mNumerator;
    }

    public long getDenominator() {
        return mDenominator;
    }

    public double toDouble() {
        // Casting the numerator first forces floating division, so 1/2 gives 0.5 rather than 0. A
        // zero denominator gives infinity or NaN instead of throwing.
        return (double) mNumerator / mDenominator;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof Rational) {
            Rational data = (Rational) obj;
            return (mNumerator == data.mNumerator && mDenominator == data.mDenominator);
        }
        return false;
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
