package uicommon.com.bridatix.asp.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InputStream;
import java.lang.Character.UnicodeBlock;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;

public class LanguageUtil {
    private static final String TAG = "mfl_LanguageUtil.LanguageBlock";
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    private static final class Latin {
        private static final String[] mLocales = {"cs", "da", "de", "en", "es", "et", "fi", "fr", "ga", "hr", "hu", "in", "is", "it", "lt", "lv", "ms", "nb", "nl", "pl", "pt", "ro", "sk", "sl", "sq", "sr", "sv", "tr", "uz", "vi"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.BASIC_LATIN};
    }

    private static final class Cyrillic {
        private static final String[] mLocales = {"bg", "kk", "mk", "ru", "uk"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.CYRILLIC, UnicodeBlock.CYRILLIC_SUPPLEMENTARY};
    }

    private static final class Greek {
        private static final String[] mLocales = {"el"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.GREEK, UnicodeBlock.GREEK_EXTENDED};
    }

    private static final class Hangul {
        private static final String[] mLocales = {"ko"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.HANGUL_JAMO, UnicodeBlock.HANGUL_COMPATIBILITY_JAMO, UnicodeBlock.HANGUL_SYLLABLES};
    }

    private static final class Cjk {
        private static final String[] mLocales = {"zh"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.CJK_COMPATIBILITY, UnicodeBlock.CJK_COMPATIBILITY_FORMS, UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS, UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT, UnicodeBlock.CJK_RADICALS_SUPPLEMENT, UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION, UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS, UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A, UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B};
    }

    private static final class Japanese {
        private static final String[] mLocales = {"ja"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.HIRAGANA, UnicodeBlock.KATAKANA, UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS};
    }

    private static final class Arabic {
        private static final String[] mLocales = {"ar", "fa", "ur"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.ARABIC, UnicodeBlock.ARABIC_PRESENTATION_FORMS_A, UnicodeBlock.ARABIC_PRESENTATION_FORMS_B};
    }

    private static final class Hebrew {
        private static final String[] mLocales = {"iw"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.HEBREW};
    }

    private static final class Thai {
        private static final String[] mLocales = {"th"};
        private static final UnicodeBlock[] mUnicodeBlocks = {UnicodeBlock.THAI};
    }

    private enum LanguageBlock {
        DEFAULT, LATIN, CYRILLIC, GREEK, HANGUL, CJK, JAPANESE, ARABIC, HEBREW, THAI, HAF
    }

    private static HashMap<String, LanguageBlock> mLocaleBlockMap = null;
    private static HashMap<UnicodeBlock, LanguageBlock> mUnicodeBlockMap = null;

    private static HashMap<String, LanguageBlock> initLocaleBlockMap() {
        HashMap<String, LanguageBlock> map = new HashMap<String, LanguageBlock>();
        for (String locale : Latin.mLocales) {
            map.put(locale, LanguageBlock.LATIN);
        }
        for (String locale : Cyrillic.mLocales) {
            map.put(locale, LanguageBlock.CYRILLIC);
        }
        for (String locale : Greek.mLocales) {
            map.put(locale, LanguageBlock.GREEK);
        }
        for (String locale : Hangul.mLocales) {
            map.put(locale, LanguageBlock.HANGUL);
        }
        for (String locale : Cjk.mLocales) {
            map.put(locale, LanguageBlock.CJK);
        }
        for (String locale : Japanese.mLocales) {
            map.put(locale, LanguageBlock.JAPANESE);
        }
        for (String locale : Arabic.mLocales) {
            map.put(locale, LanguageBlock.ARABIC);
        }
        for (String locale : Hebrew.mLocales) {
            map.put(locale, LanguageBlock.HEBREW);
        }
        for (String locale : Thai.mLocales) {
            map.put(locale, LanguageBlock.THAI);
        }
        return map;
    }

    private static HashMap<UnicodeBlock, LanguageBlock> initUnicodeBlockMap() {
        HashMap<UnicodeBlock, LanguageBlock> map = new HashMap<UnicodeBlock, LanguageBlock>();
        for (UnicodeBlock block : Latin.mUnicodeBlocks) {
            map.put(block, LanguageBlock.LATIN);
        }
        for (UnicodeBlock block : Cyrillic.mUnicodeBlocks) {
            map.put(block, LanguageBlock.CYRILLIC);
        }
        for (UnicodeBlock block : Greek.mUnicodeBlocks) {
            map.put(block, LanguageBlock.GREEK);
        }
        for (UnicodeBlock block : Hangul.mUnicodeBlocks) {
            map.put(block, LanguageBlock.HANGUL);
        }
        for (UnicodeBlock block : Cjk.mUnicodeBlocks) {
            map.put(block, LanguageBlock.CJK);
        }
        for (UnicodeBlock block : Japanese.mUnicodeBlocks) {
            map.put(block, LanguageBlock.JAPANESE);
        }
        for (UnicodeBlock block : Arabic.mUnicodeBlocks) {
            map.put(block, LanguageBlock.ARABIC);
        }
        for (UnicodeBlock block : Hebrew.mUnicodeBlocks) {
            map.put(block, LanguageBlock.HEBREW);
        }
        for (UnicodeBlock block : Thai.mUnicodeBlocks) {
            map.put(block, LanguageBlock.THAI);
        }
        map.put(UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS, LanguageBlock.HAF);
        return map;
    }

    // initialization
    static {
        mLocaleBlockMap = initLocaleBlockMap();
        mUnicodeBlockMap = initUnicodeBlockMap();
    }

    private static LanguageBlock getLangBlock(String lang) {
        LanguageBlock rtn = mLocaleBlockMap.get(lang);
        if (rtn == null) {
            rtn = LanguageBlock.DEFAULT;
        }
        return rtn;
    }

    private static LanguageBlock getLangBlock(char indexLetter) {
        UnicodeBlock block = UnicodeBlock.of(indexLetter);
        LanguageBlock rtn = mUnicodeBlockMap.get(block);
        if (rtn == null) {
            rtn = LanguageBlock.DEFAULT;
        }
        return rtn;
    }

    private static LanguageBlock getCurrBlock() {
        return getLangBlock(Locale.getDefault().getLanguage());
    }

    public static char getUnicodeIndexLetter(String value) {
        char result = '\u0000';

        if (value == null) {
            return result;
        }

        String src = getNormalizedString(value);
        if (null == src) {
            src = value;
        }

        if (src.length() > 0) {
            result = (src.toUpperCase(Locale.ENGLISH)).charAt(0);
        }

        if (result == '\u007F') {
            src = "#";
        }

        Collator french = Collator.getInstance(Locale.ENGLISH);
        LanguageBlock srcBlock = getLangBlock(result);
        if (srcBlock.equals(LanguageBlock.HAF)) {
            if ((french.compare("\u30A2", src) <= 0) && (french.compare("\u30EF", src) > 0)) {
                srcBlock = LanguageBlock.JAPANESE;
            } else if ((french.compare("\u3131", src) <= 0) && (french.compare("\u314E", src) > 0)) {
                srcBlock = LanguageBlock.HANGUL;
            } else {
                srcBlock = LanguageBlock.LATIN;
            }
        }

        switch (srcBlock) {
            case LATIN:
                if (french.compare("a", src) > 0) {
                    result = '#';
                } else {
                    result = getLatinIndexLetter(value);
                }
                break;
            case HANGUL:
                result = getHangulIndexLetter(src);
                break;
            case CJK:
                result = getCjkIndexLetter(src);
                break;
            case JAPANESE:
                result = getJapaneseIndexLetter(src);
                break;
            default:
                result = '#';
                break;
        }

        if (result == '\u0000') {
            result = '#';
        }

        return result;
    }

    /**
     * @param value: sort key value of item.
     * @return: search index letter to name.
     */
    public static char getIndexLetter(String value) {
        LanguageBlock currBlock = getCurrBlock();

        char result = '\u0000';

        if (value == null) {
            return result;
        }

        // trim
        value = value.trim();

        String src = getNormalizedString(value);
        if (null == src) {
            src = value;
        }

        if (src.length() > 0) {
            result = src.toUpperCase(Locale.ENGLISH).charAt(0);
        }

        if (result == '\u007F') {
            src = "#";
        }

        Collator french = Collator.getInstance(Locale.ENGLISH);
        LanguageBlock srcBlock = getLangBlock(result);
        if (srcBlock.equals(LanguageBlock.HAF)) {
            if ((french.compare("\u30A2", src) <= 0) && (french.compare("\u30EF", src) > 0)) {
                srcBlock = LanguageBlock.JAPANESE;
            } else if ((french.compare("\u3131", src) <= 0) && (french.compare("\u314E", src) > 0)) {
                srcBlock = LanguageBlock.HANGUL;
            } else {
                srcBlock = LanguageBlock.LATIN;
            }
        }

        switch (currBlock) {
            case LATIN:
                if (currBlock.equals(srcBlock)) {
                    if (french.compare("a", src) > 0) {
                        result = '#';
                        break;
                    }
                    result = getLatinIndexLetter(value);
                } else {
                    result = '#';
                }
                break;
            case HANGUL:
                if (currBlock.equals(srcBlock)) {
                    result = getHangulIndexLetter(src);
                } else {
                    if (LanguageBlock.LATIN.equals(srcBlock)) {
                        if (french.compare("a", src) > 0) {
                            result = '#';
                            break;
                        }
                        result = getLatinIndexLetter(value);
                    } else {
                        result = '#';
                    }
                }
                break;
            case CJK:
                if (currBlock.equals(srcBlock)) {
                    result = getCjkIndexLetter(src);
                } else {
                    if (LanguageBlock.LATIN.equals(srcBlock)) {
                        if (french.compare("a", src) > 0) {
                            result = '#';
                            break;
                        }
                        result = getLatinIndexLetter(value);
                    } else {
                        result = '#';
                    }
                }
                break;
            case JAPANESE:
                if (currBlock.equals(srcBlock)) {
                    result = getJapaneseIndexLetter(src);
                } else {
                    if (LanguageBlock.LATIN.equals(srcBlock)) {
                        if (french.compare("a", src) > 0) {
                            result = '#';
                            break;
                        }
                        result = getLatinIndexLetter(value);
                    } else {
                        result = '#';
                    }
                }
                break;
            case CYRILLIC:
            case GREEK:
            case ARABIC:
            case HEBREW:
            case THAI:
                if (!currBlock.equals(srcBlock)) {
                    if (LanguageBlock.LATIN.equals(srcBlock)) {
                        if (french.compare("a", src) > 0) {
                            result = '#';
                            break;
                        }
                        result = getLatinIndexLetter(value);
                    } else {
                        result = '#';
                    }
                }
                break;
            default:
                result = '#';
                break;
        }

        if (result == '\u0000') {
            result = '#';
        }

        return result;
    }

    private static String getNormalizedString(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD);
    }

    private static char getLatinIndexLetter(String value) {
        char result = '\u0000';
        char frChar = value.charAt(0);
        String currLocal = Locale.getDefault().getLanguage();
        // handle special index letter for Scandinavian in priority.
        if ("da".equalsIgnoreCase(currLocal) || "nb".equalsIgnoreCase(currLocal)) {
            if ('\u00C5' == frChar || '\u00E5' == frChar) {
                result = '\u00C5';
            } else if ('\u00C6' == frChar || '\u00E6' == frChar || '\u00E4' == frChar) {
                result = '\u00C6';
            } else if ('\u00D8' == frChar || '\u00F8' == frChar || '\u00F6' == frChar) {
                result = '\u00D8';
            }
        } else if ("fi".equalsIgnoreCase(currLocal) || "sv".equalsIgnoreCase(currLocal)) {
            if ('\u00C5' == frChar || '\u00E5' == frChar) {
                result = '\u00C5';
            } else if ('\u00C4' == frChar || '\u00E4' == frChar) {
                result = '\u00C4';
            } else if ('\u00D6' == frChar || '\u00F6' == frChar) {
                result = '\u00D6';
            }
        } else {
            if ('\u00C6' == frChar || '\u00E6' == frChar) {
                result = 'A';
            } else if ('\u00D8' == frChar || '\u00F8' == frChar) {
                result = 'O';
            }
        }

        if (result == '\u0000') {
            String src = getNormalizedString(value);
            if (null == src) {
                src = value;
            }

            if (src.length() > 0) {
                result = (src.toUpperCase()).charAt(0);
            }
        }
        return result;
    }

    private static char getHangulIndexLetter(String src) {
        char result = '\u0000';
        Collator korean = Collator.getInstance(Locale.KOREAN);

        if ((korean.compare("\u3131", src) <= 0) && (korean.compare("\u3132", src) > 0)) {
            result = '\u3131';
        }
        else if ((korean.compare("\u3132", src) <= 0) && (korean.compare("\u3134", src) > 0)) {
            result = '\u3132';
        }
        else if ((korean.compare("\u3134", src) <= 0) && (korean.compare("\u3137", src) > 0)) {
            result = '\u3134';
        }
        else if ((korean.compare("\u3137", src) <= 0) && (korean.compare("\u3138", src) > 0)) {
            result = '\u3137';
        }
        else if ((korean.compare("\u3138", src) <= 0) && (korean.compare("\u3139", src) > 0)) {
            result = '\u3138';
        }
        else if ((korean.compare("\u3139", src) <= 0) && (korean.compare("\u3141", src) > 0)) {
            result = '\u3139';
        }
        else if ((korean.compare("\u3141", src) <= 0) && (korean.compare("\u3142", src) > 0)) {
            result = '\u3141';
        }
        else if ((korean.compare("\u3142", src) <= 0) && (korean.compare("\u3143", src) > 0)) {
            result = '\u3142';
        }
        else if ((korean.compare("\u3143", src) <= 0) && (korean.compare("\u3145", src) > 0)) {
            result = '\u3143';
        }
        else if ((korean.compare("\u3145", src) <= 0) && (korean.compare("\u3146", src) > 0)) {
            result = '\u3145';
        }
        else if ((korean.compare("\u3146", src) <= 0) && (korean.compare("\u3147", src) > 0)) {
            result = '\u3146';
        }
        else if ((korean.compare("\u3147", src) <= 0) && (korean.compare("\u3148", src) > 0)) {
            result = '\u3147';
        }
        else if ((korean.compare("\u3148", src) <= 0) && (korean.compare("\u3149", src) > 0)) {
            result = '\u3148';
        }
        else if ((korean.compare("\u3149", src) <= 0) && (korean.compare("\u314A", src) > 0)) {
            result = '\u3149';
        }
        else if ((korean.compare("\u314A", src) <= 0) && (korean.compare("\u314B", src) > 0)) {
            result = '\u314A';
        }
        else if ((korean.compare("\u314B", src) <= 0) && (korean.compare("\u314C", src) > 0)) {
            result = '\u314B';
        }
        else if ((korean.compare("\u314C", src) <= 0) && (korean.compare("\u314D", src) > 0)) {
            result = '\u314C';
        }
        else if ((korean.compare("\u314D", src) <= 0) && (korean.compare("\u314E", src) > 0)) {
            result = '\u314D';
        }
        else if ((korean.compare("\u314E", src) <= 0) && (korean.compare("\u314F", src) > 0)) {
            result = '\u314E';
        } else {
            result = src.charAt(0);
        }
        return result;
    }

    private static final class CjkField {
        private static final String PINYIN_TABLE = "unicode-to-pinyin.txt";
        private static final String LEFT_BRACKET = "(";
        private static final String RIGHT_BRACKET = ")";
        private static final String COMMA = ",";
        private static final String NONE = "none0";
    }

    private static final Object sPinyinLock = new Object();

    private static long sPinyinReleaseTime = 0;
    private static Properties sPinyinTable = null;
    private static Timer sPinyinFreeTimer = null;
    private static TimerTask sPinyinFreeTimerTask = null;
    private static final long PINYIN_FREE_TIME = 600000; // ms = 10min

    private static Properties getPinyinTable(Context context) throws IOException {
        synchronized (sPinyinLock) {
            if (sPinyinTable == null) {
                InputStream is = null;
                Properties temp = new Properties();
                try {
                    is = context.getAssets().open(CjkField.PINYIN_TABLE);
                    temp.load(is);
                    sPinyinTable = temp;
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }

            sPinyinReleaseTime = System.currentTimeMillis() + PINYIN_FREE_TIME;
            if (sPinyinFreeTimerTask == null) {
                if (sPinyinFreeTimer == null) {
                    sPinyinFreeTimer = new Timer("PinyinTableRelease");
                }
                sPinyinFreeTimerTask = new PinyinReleaseTimerTask();
                sPinyinFreeTimer.schedule(sPinyinFreeTimerTask, new Date(sPinyinReleaseTime));
            }
        }
        return sPinyinTable;
    }

    private static class PinyinReleaseTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (sPinyinLock) {
                long time = System.currentTimeMillis();
                if (time >= sPinyinReleaseTime) {
                    sPinyinFreeTimerTask = null;
                    sPinyinTable = null;
                    sPinyinFreeTimer.cancel();
                    sPinyinFreeTimer = null;
                } else {
                    sPinyinFreeTimerTask = new PinyinReleaseTimerTask();
                    sPinyinFreeTimer.schedule(sPinyinFreeTimerTask, sPinyinReleaseTime - time);
                }
            }
        }
    }

    private static char getCjkIndexLetter(String src) {
        char result = '\u0000';
        Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        try {
            Properties pinyinTable = getPinyinTable(context);
            String unicode = Integer.toHexString(src.charAt(0)).toUpperCase();
            String foundRecord = pinyinTable.getProperty(unicode);
            if (foundRecord != null) {
                String[] pinyin = foundRecord.substring(foundRecord.indexOf(CjkField.LEFT_BRACKET) + CjkField.LEFT_BRACKET.length(), foundRecord.indexOf(CjkField.RIGHT_BRACKET)).split(CjkField.COMMA);
                if (CjkField.NONE.equals(pinyin[0])) {
                    result = '#';
                } else {
                    result = (pinyin[0].toUpperCase()).charAt(0);
                }
            }
        } catch (IOException e) {
            if (LOG_LEVEL.value() <= Log.ERROR) {
                Log.e(TAG, "::getCjkIndexLetter:", e);
            }
        }

        return result;
    }

    private static char getJapaneseIndexLetter(String src) {
        char result = '\u0000';
        Collator japan = Collator.getInstance(Locale.JAPANESE);

        if ((japan.compare("\u30A2", src) <= 0) && (japan.compare("\u30AB", src) > 0)) {
            result = '\u30A2';
        }
        else if ((japan.compare("\u30AB", src) <= 0) && (japan.compare("\u30B5", src) > 0)) {
            result = '\u30AB';
        }
        else if ((japan.compare("\u30B5", src) <= 0) && (japan.compare("\u30BF", src) > 0)) {
            result = '\u30B5';
        }
        else if ((japan.compare("\u30BF", src) <= 0) && (japan.compare("\u30CA", src) > 0)) {
            result = '\u30BF';
        }
        else if ((japan.compare("\u30CA", src) <= 0) && (japan.compare("\u30CF", src) > 0)) {
            result = '\u30CA';
        }
        else if ((japan.compare("\u30CF", src) <= 0) && (japan.compare("\u30DE", src) > 0)) {
            result = '\u30CF';
        }
        else if ((japan.compare("\u30DE", src) <= 0) && (japan.compare("\u30E4", src) > 0)) {
            result = '\u30DE';
        }
        else if ((japan.compare("\u30E4", src) <= 0) && (japan.compare("\u30E9", src) > 0)) {
            result = '\u30E4';
        }
        else if ((japan.compare("\u30E9", src) <= 0) && (japan.compare("\u30EF", src) > 0)) {
            result = '\u30E9';
        }
        else if ((japan.compare("\u30EF", src) <= 0)) {
            result = '\u30EF';
        }

        return result;
    }

    public static ArrayList<Integer> sortListByLanguage(Cursor cursor, String sortOrder) {
        ArrayList<Integer> languageSortedList = new ArrayList<Integer>();

        ArrayList<Integer> specialList = new ArrayList<Integer>();
        ArrayList<Integer> latinList = new ArrayList<Integer>();
        ArrayList<Integer> localList = new ArrayList<Integer>();
        ArrayList<Integer> othersList = new ArrayList<Integer>();

        LanguageBlock currBlock = getCurrBlock();
        Collator french = Collator.getInstance(Locale.ENGLISH);

        String columnName = sortOrder.substring(0, sortOrder.indexOf(" "));
        int coulmnIndex = cursor.getColumnIndex(columnName);
        String order = sortOrder.substring(sortOrder.lastIndexOf(" ") + 1);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int position = cursor.getPosition();
                if (coulmnIndex == -1) {
                    specialList.add(position);
                } else {
                    char indexLetter = getIndexLetter(cursor.getString(coulmnIndex));
                    LanguageBlock srcBlock = getLangBlock(indexLetter);

                    if (LanguageBlock.LATIN.equals(srcBlock)) {
                        if (french.compare("a", Character.toString(indexLetter)) > 0) {
                            specialList.add(position);
                        } else {
                            latinList.add(position);
                        }
                    } else if (currBlock.equals(srcBlock)) {
                        if (currBlock.equals(LanguageBlock.HANGUL) && french.compare("\u314E", Character.toString(indexLetter)) < 0) {
                            othersList.add(position);
                        } else {
                            localList.add(position);
                        }
                    } else {
                        specialList.add(position);
                    }
                }
                cursor.moveToNext();
            }

            if ("ASC".equalsIgnoreCase(order)) {
                languageSortedList.addAll(0, specialList);
                languageSortedList.addAll(languageSortedList.size(), localList);
                languageSortedList.addAll(languageSortedList.size(), latinList);
                languageSortedList.addAll(languageSortedList.size(), othersList);
            } else {
                languageSortedList.addAll(0, othersList);
                languageSortedList.addAll(languageSortedList.size(), latinList);
                languageSortedList.addAll(languageSortedList.size(), localList);
                languageSortedList.addAll(languageSortedList.size(), specialList);
            }
        }
        return languageSortedList;
    }

    public static ArrayList<Integer> sortDepth2ListByLanguage(Cursor cursor, String sortOrder) {
        ArrayList<Integer> languageSortedList = new ArrayList<Integer>();

        ArrayList<Integer> tmpSortedList = new ArrayList<Integer>();
        ArrayList<Integer> blockList = new ArrayList<Integer>();

        String columnName = sortOrder.substring(0, sortOrder.indexOf(" "));
        String order = sortOrder.substring(sortOrder.lastIndexOf(" ") + 1);

        if (cursor.moveToFirst()) {
            tmpSortedList = sortListByLanguage(cursor, sortOrder);
            ListIterator<Integer> lit = tmpSortedList.listIterator(0);
            String columnValue = null;

            while (lit.hasNext()) {
                int position = lit.next();
                cursor.moveToPosition(position);
                String tmpValue = cursor.getString(cursor.getColumnIndex(columnName));
                if (columnValue == null) {
                    columnValue = tmpValue;
                } else if (!columnValue.equals(tmpValue)) {
                    languageSortedList.addAll(postsortDepth2ListByLanguage(cursor, blockList, order));
                    columnValue = tmpValue;
                    blockList.clear();
                }
                blockList.add(position);
            }
            if (!blockList.isEmpty()) {
                languageSortedList.addAll(postsortDepth2ListByLanguage(cursor, blockList, order));
            }
        }
        return languageSortedList;
    }

    private static ArrayList<Integer> postsortDepth2ListByLanguage(Cursor cursor, ArrayList<Integer> blockList, String order) {
        ArrayList<Integer> languageSortedList = new ArrayList<Integer>();

        ArrayList<Integer> specialList = new ArrayList<Integer>();
        ArrayList<Integer> latinList = new ArrayList<Integer>();
        ArrayList<Integer> localList = new ArrayList<Integer>();
        ArrayList<Integer> othersList = new ArrayList<Integer>();

        LanguageBlock currBlock = getCurrBlock();
        Collator french = Collator.getInstance(Locale.ENGLISH);

        ListIterator<Integer> lit = blockList.listIterator(0);
        while (lit.hasNext()) {
            int position = lit.next();
            cursor.moveToPosition(position);

            char indexLetter = getIndexLetter(cursor.getString(cursor.getColumnIndex("title")));
            LanguageBlock srcBlock = getLangBlock(indexLetter);

            if (LanguageBlock.LATIN.equals(srcBlock)) {
                if (french.compare("a", Character.toString(indexLetter)) > 0) {
                    specialList.add(position);
                } else {
                    latinList.add(position);
                }
            } else if (currBlock.equals(srcBlock)) {
                if (currBlock.equals(LanguageBlock.HANGUL) && french.compare("\u314E", Character.toString(indexLetter)) < 0) {
                    othersList.add(position);
                } else {
                    localList.add(position);
                }
            } else {
                specialList.add(position);
            }
        }
        if ("ASC".equalsIgnoreCase(order)) {
            languageSortedList.addAll(0, specialList);
            languageSortedList.addAll(languageSortedList.size(), localList);
            languageSortedList.addAll(languageSortedList.size(), latinList);
            languageSortedList.addAll(languageSortedList.size(), othersList);
        } else {
            languageSortedList.addAll(0, othersList);
            languageSortedList.addAll(languageSortedList.size(), latinList);
            languageSortedList.addAll(languageSortedList.size(), localList);
            languageSortedList.addAll(languageSortedList.size(), specialList);
        }
        return languageSortedList;
    }
}
