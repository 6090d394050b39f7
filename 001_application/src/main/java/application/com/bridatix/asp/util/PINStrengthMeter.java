package application.com.bridatix.asp.util;

/**
 * We estimate the perceived PIN strength based on the following rules
 *
 * =========================================================
 * Additions                                   | Rule
 * =========================================================
 * Number of Characters                        | (n*4)
 * Uppercase Letters                           | ((len-n)*2)
 * Lowercase Letters                           | ((len-n)*2)
 * Numbers                                     | (n*4)
 * Symbols                                     | (n*6)
 * Middle Numbers or Symbols                   | (n*2)
 * Requirements                                | (n*2)
 *
 * =========================================================
 * Deductions
 * =========================================================
 * Letters Only                                | (n)
 * Numbers Only                                | (n)
 * Repeat Characters                           | (n)
 * Consecutive Uppercase Letters               | (n*2)
 * Consecutive Lowercase Letters               | (n*2)
 * Consecutive Numbers                         | (n*2)
 * Sequential Letters (3+)                     | (n*3)
 * Sequential Numbers (3+)                     | (n*3)
 * Sequential Symbols (3+)                     | (n*3)
 */
public class PINStrengthMeter {

    public static final int MIN_LENGTH = 4;
    public static final int MAX_LENGTH = 8;
    private String mPINStr;
    private int mPINLength;
    private int mScore = 0;


    public enum STRENGTH_METER {
        UNAVAILABLE,
        Low,
        Medium,
        High
    }

    /**
     * The strength is computed once, up front. A null string throws here.
     */
    public PINStrengthMeter(String PINStr) {
        mPINStr = PINStr;
        mPINLength = mPINStr.length();
        calculateStrength();
    }

    /**
     * This function is for checking if the entered string is included in the other string source.
     */
    int calculateDuplicate(String other) {
        int duplicatedCharacters = 0;

        for (int i = 0; i < mPINLength; i++) {
            boolean isConsec = false;
            int realConsec = 0;
            for (int j = 0; j < other.length(); j++) {
                if (mPINStr.charAt(i) == other.charAt(j)) {
                    i = i + 1;
                    isConsec = true;
                    realConsec = realConsec + 1;
                    if (i >= mPINLength || j == other.length() - 1) {
                        if (realConsec >= 2) {
                            duplicatedCharacters += realConsec;
                        }
                        i = i - 1;
                        break;
                    }
                } else {
                    if (realConsec >= 2) {
                        duplicatedCharacters += realConsec;
                    }
                    if (isConsec == true) {
                        // To compare same characters in order of consecutive string(qwert ... and ...qwert)
                        i = i - 1;
                        break;
                    }
                }
            }
        }

        return duplicatedCharacters;
    }

    /**
     * A PIN counts as bad if it is in the common list, or if runs found in the keyboard rows,
     * digits, symbols and alphabet (forward and reversed) total at least its length. For example,
     * "1234" gives 4 >= 4, which is bad.
     */
    boolean checkBadPIN() {
        String worstPIN[] = {
                "password", "iloveyou", "adobe123", "admin", "letmein", "photoshop", "monkey", "trustno1", "696969",
                "superman", "michael", "master", "shadow", "access", "football", "mustang", "dragon", "sunshine",
                "princess", "azerty", "admin"
        };
        String other[] = {
                "qwertyuiop", "asdfghjkl", "zxcvbnm", "1234567890",")!@#$%^&*()", "abcdefghijklmnopqrstuvwxyz"

        };

        for (String str : worstPIN) {
            if (mPINStr.equals(str)) {
                return true;
            }
        }

        int duplicatePattern = 0;

        for (int i = 0; i < other.length; i++) {
            // Returns early once the running total reaches the length. The final return covers a
            // total reached on the last pair.
            if (duplicatePattern >= mPINLength) {
                return true;
            }
            duplicatePattern += calculateDuplicate(other[i]);
            String reverse = new StringBuffer(other[i]).reverse().toString();
            duplicatePattern += calculateDuplicate(reverse);
        }

        return !(duplicatePattern < mPINLength);
    }

    public void calculateStrength() {

        /*
        * Initial declare
        */
        int nAlphaUC = 0;
        int nAlphaLC = 0;
        int nNumber = 0;
        int nSymbol = 0;
        int nMidChar = 0;
        int nRepChar = 0;
        int nRepInc = 0;
        int nConsecAlphaUC = 0;
        int nConsecAlphaLC = 0;
        int nConsecNumber = 0;
        int nConsecSymbol = 0;
        int nConsecCharType = 0;
        int nSeqAlpha = 0;
        int nSeqNumber = 0;
        int nSeqChar = 0;
        int nReqChar = 0;
        int nSeqSymbol = 0;
        int nRequirements = 0;
        int nMinReqChars = 0;
        int nAlphasOnly = 0;
        int nNumbersOnly = 0;
        int nUnqChar = 0;
        int nLength = 0;
        int nMultLength = 4;
        int nMultNumber = 4;
        int nMultSymbol = 6;
        int nMultMidChar = 2;
        int nMultConsecAlphaUC = 2;
        int nMultConsecAlphaLC = 2;
        int nMultConsecNumber = 2;
        int nMultSeqAlpha = 3;
        int nMultSeqNumber = 3;
        int nMultSeqSymbol = 3;
        int nTmpAlphaUC = -1;
        int nTmpAlphaLC = -1;
        int nTmpNumber = -1;
        int nTmpSymbol = -1;
        int nMinPwdLen = 4;

        String sAlphas = "abcdefghijklmnopqrstuvwxyz";
        String sNumerics = "01234567890";
        String sSymbols = ")!@#$%^&*()";

        nLength = mPINLength;
        // Base score is 4 points per character, so 8 characters start at 32.
        mScore = nLength * nMultLength;

        boolean isBadPIN = checkBadPIN();
        if (isBadPIN) {
            // A bad PIN scores 0 and skips every other rule. Since 0 falls in the Low band, it is
            // shown as Low.
            mScore = 0;
        } else {
            // Analyze the string
            for (int a = 0; a < nLength; a++) {

                // Check for uppercase letters
                if (mPINStr.substring(a, a + 1).matches("[A-Z]")) {
                    if (nTmpAlphaUC != -1) {
                        if ((nTmpAlphaUC + 1) == a) {
                            nConsecAlphaUC++;
                            nConsecCharType++;
                        }
                    }
                    nTmpAlphaUC = a;
                    nAlphaUC++;
                }
                // Check for lowercase letters
                else if (mPINStr.substring(a, a + 1).matches("[a-z]")) {
                    if (nTmpAlphaLC != -1) {
                        if ((nTmpAlphaLC + 1) == a) {
                            nConsecAlphaLC++;
                            nConsecCharType++;
                        }
                    }
                    nTmpAlphaLC = a;
                    nAlphaLC++;
                }
                // Check for numbers
                else if (mPINStr.substring(a, a + 1).matches("[0-9]")) {
                    // Only digits and symbols away from both ends count as middle characters.
                    if (a > 0 && a < (nLength - 1)) {
                        nMidChar++;
                    }
                    if (nTmpNumber != -1) {
                        if ((nTmpNumber + 1) == a) {
                            nConsecNumber++;
                            nConsecCharType++;
                        }
                    }
                    nTmpNumber = a;
                    nNumber++;
                }
                // Check for symbol characters
                else if (mPINStr.substring(a, a + 1).matches("[^a-zA-Z0-9]")) {
                    if (a > 0 && a < (nLength - 1)) {
                        nMidChar++;
                    }
                    if (nTmpSymbol != -1) {
                        if ((nTmpSymbol + 1) == a) {
                            nConsecSymbol++;
                            nConsecCharType++;
                        }
                    }
                    nTmpSymbol = a;
                    nSymbol++;
                }

                // Internal loop through the password to check for repeat characters
                boolean bCharExists = false;
                for (int b = 0; b < nLength; b++) {
                    if (mPINStr.substring(a, a + 1).equals(mPINStr.substring(b, b + 1)) && a != b) {
                        bCharExists = true;

                        /*
                        Calculate icrement deduction based on proximity to identical characters
                        Deduction is incremented each time a new match is discovered
                        Deduction amount is based on total password length divided by the
                        difference of distance between currently selected match
                        */
                        nRepInc += Math.abs(nLength / (b - a));
                    }
                }

                if (bCharExists) {
                    nRepChar++;
                    nUnqChar = nLength - nRepChar;
                    // Both operands are ints, so the division already truncates before ceil is
                    // applied, and ceil has no effect.
                    nRepInc = (nUnqChar > 0) ? (int) Math.ceil(nRepInc / nUnqChar) : (int) Math.ceil(nRepInc);
                }
            }

            // Check for sequential alpha string patterns (forward and reverse)
            for (int s = 0; s < sAlphas.length() - 3; s++) {
                String sFwd = sAlphas.substring(s, s + 3);
                String sRev = new StringBuffer(sFwd).reverse().toString();
                if (mPINStr.toLowerCase().indexOf(sFwd) != -1 || mPINStr.toLowerCase().indexOf(sRev) != -1) {
                    nSeqAlpha++;
                    nSeqChar++;
                }
            }

            // Check for sequential numeric string patterns (forward and reverse)
            for (int s = 0; s < sNumerics.length() - 3; s++) {
                String sFwd = sNumerics.substring(s, s + 3);
                String sRev = new StringBuffer(sFwd).reverse().toString();
                if (mPINStr.toLowerCase().indexOf(sFwd) != -1 || mPINStr.toLowerCase().indexOf(sRev) != -1) {
                    nSeqNumber++;
                    nSeqChar++;
                }
            }

            // Check for sequential symbol string patterns (forward and reverse)
            for (int s = 0; s < sSymbols.length() - 3; s++) {
                String sFwd = sSymbols.substring(s, s + 3);
                String sRev = new StringBuffer(sFwd).reverse().toString();
                if (mPINStr.toLowerCase().indexOf(sFwd) != -1 || mPINStr.toLowerCase().indexOf(sRev) != -1) {
                    nSeqSymbol++;
                    nSeqChar++;
                }
            }

            // Modify overall score value based on usage vs requirements

            // General point assignment
            if (nAlphaUC > 0 && nAlphaUC < nLength) {
                mScore = mScore + ((nLength - nAlphaUC) * 2);
            }
            if (nAlphaLC > 0 && nAlphaLC < nLength) {
                mScore = mScore + ((nLength - nAlphaLC) * 2);
            }
            // Digits add 4 points each, but only when the PIN is not all digits. A PIN of only
            // digits gets no digit bonus.
            if (nNumber > 0 && nNumber < nLength) {
                mScore = mScore + (nNumber * nMultNumber);
            }
            if (nSymbol > 0) {
                mScore = mScore + (nSymbol * nMultSymbol);
            }
            if (nMidChar > 0) {
                mScore = mScore + (nMidChar * nMultMidChar);
            }

            // Point deductions for poor practices
            if ((nAlphaLC > 0 || nAlphaUC > 0) && nSymbol == 0 && nNumber == 0)  // Only Letters
            {
                mScore = mScore - nLength;
                nAlphasOnly = nLength;
            }
            if (nAlphaLC == 0 && nAlphaUC == 0 && nSymbol == 0 && nNumber > 0)  // Only Numbers
            {
                mScore = mScore - nLength;
                nNumbersOnly = nLength;
            }
            if (nRepChar > 0)  // Same character exists more than once
            {
                mScore = mScore - nRepInc;
            }
            if (nConsecAlphaUC > 0)  // Consecutive Uppercase Letters exist
            {
                mScore = mScore - (nConsecAlphaUC * nMultConsecAlphaUC);
            }
            if (nConsecAlphaLC > 0)  // Consecutive Lowercase Letters exist
            {
                mScore = mScore - (nConsecAlphaLC * nMultConsecAlphaLC);
            }
            if (nConsecNumber > 0)  // Consecutive Numbers exist
            {
                mScore = mScore - (nConsecNumber * nMultConsecNumber);
            }
            if (nSeqAlpha > 0)  // Sequential alpha strings exist (3 characters or more)
            {
                mScore = mScore - (nSeqAlpha * nMultSeqAlpha);
            }
            if (nSeqNumber > 0)  // Sequential numeric strings exist (3 characters or more)
            {
                mScore = mScore - (nSeqNumber * nMultSeqNumber);
            }
            if (nSeqSymbol > 0)  // Sequential symbol strings exist (3 characters or more)
            {
                mScore = mScore - (nSeqSymbol * nMultSeqSymbol);
            }

            // Determine if mandatory requirements have been met
            int arrChars[] = {nLength, nAlphaUC, nAlphaLC, nNumber, nSymbol};
            int arrCharsLen = arrChars.length;
            for (int c = 0; c < arrCharsLen; c++) {
                int minVal = 0;
                if (c != 0) {
                    minVal = 0;
                } else {
                    minVal = nMinPwdLen - 1;
                }

                if (arrChars[c] == (minVal + 1)) {
                    nReqChar++;
                } else if (arrChars[c] > (minVal + 1)) {
                    nReqChar++;
                }
            }
            nRequirements = nReqChar;

            if (mPINStr.length() >= nMinPwdLen) {
                nMinReqChars = 3;
            } else {
                nMinReqChars = 4;
            }
            // A bonus of 2 points per requirement needs more than 3 met, or more than 4 when the
            // PIN is shorter than nMinPwdLen.
            if (nRequirements > nMinReqChars)  // More requirements met than the minimum
            {
                mScore = mScore + (nRequirements * 2);
            }

            // Clamp the score to 0..100
            mScore = (mScore > 100) ? 100 : mScore;
            mScore = (mScore < 0) ? 0 : mScore;
        }
    }

    public STRENGTH_METER getStrengthMeter() {
        // Bands are Low below 40, Medium from 40 to 59, and High from 60 to 100.
        return (mScore >= 0 && mScore < 40) ? STRENGTH_METER.Low :
                (mScore >= 40 && mScore < 60) ? STRENGTH_METER.Medium :
                        (mScore >= 60 && mScore <= 100) ? STRENGTH_METER.High : STRENGTH_METER.UNAVAILABLE;
    }

}
