/*
 * Static helpers for parsing numbers with fallbacks, hashing, regex extraction, matching keys
 * against ranges or lists, picking the nearest array entry and building styled or half-width text.
 * The parse helpers print and swallow NumberFormatException, which is how match and
 * findMatchestSum treat unparsable text as zero.
 */
package cn.m4399.recharge.utils.common;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static int str2Int(String var, int def) {
        // Returns def for null input and for text parseInt rejects, including values outside int
        // range such as "3000000000".
        int value = def;
        try {
            if (var != null)
                value = Integer.parseInt(var);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long str2Long(String var, long def) {
        long value = def;
        try {
            if (var != null)
                value = Long.parseLong(var);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static double str2Double(String var, double def) {
        double value = def;
        try {
            if (var != null)
                value = Double.parseDouble(var);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String strToMd5(String str) {
        // MD5加密，32位
        if (str == null || str.length() == 0) {
            return null;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes("UTF-8"));
            byte[] mds = digest.digest();
            StringBuffer hashString = new StringBuffer("");
            // Each signed byte is made unsigned and written as two lowercase hex digits, so -1
            // becomes 255 and then "ff", and 5 becomes "05". This gives 32 characters for the
            // 16-byte digest.
            for (int i = 0; i < mds.length; i++) {
                int tmp = mds[i];
                if (tmp < 0) {
                    tmp += 256;
                }
                if (tmp < 16) {
                    hashString.append("0");
                }
                hashString.append(Integer.toHexString(tmp));
            }
            return hashString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String extractSubstring(String source, String formerRegex, String latterRegex) {
        String matchedWord = null;
        // The arguments are joined as regex text, so any literal special characters in them need
        // escaping. The lazy group captures the shortest text between the first match of
        // formerRegex and the next latterRegex, and it cannot span lines because . excludes line
        // terminators by default.
        Pattern p = Pattern.compile(formerRegex + "(.*?)" + latterRegex);
        if (!StringUtils.isEmpty(source)) {
            Matcher m = p.matcher(source);
            if (m.find())
                matchedWord = m.group(1);
        }
        return matchedWord;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Checks whether key lies in the range "start-end" or is one of the
     * comma-separated entries of value.
     */
    public static boolean match(String key, String value) {
        if (value != null) {
            String[] variants;
            // A dash selects an inclusive numeric range: "10-20" with key "15" is true, and
            // unparsable ends or key count as 0.
            if (value.indexOf("-") != -1) {
                variants = value.split("-");
                int start = str2Int(variants[0], 0);
                int end = str2Int(variants[1], 0);
                int tmp = str2Int(key, 0);
                if (tmp >= start && tmp <= end) {
                    return true;
                }
            } else {
                // Entries are compared exactly, without trimming, so "1, 2" does not contain "2".
                variants = value.split(",");
                for (int i = 0; i < variants.length; i++) {
                    if (key.equals(variants[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param key->120
     * @param value->[0.1,0.2,0.3,0.1,0.5,1]
     */
    public static int findMatchestSum(String key, String[] value) {
        // Returns the index of the smallest entry not below key, keeping the first index on ties.
        // With key "0.25" and [0.1,0.2,0.3,0.1,0.5,1], the gaps 0.05, 0.25 and 0.75 pick index 2.
        // A dis of -1 means no entry has qualified yet.
        Double source = StringUtils.str2Double(key, 0);
        Double dis = -1.0;
        int m = -1;
        int n = value.length;
        for (int i = 0; i < n; i++) {
            if (value[i] == null || value[i].length() == 0)
                continue;
            Double tmp = StringUtils.str2Double(value[i], 0);
            if (tmp - source >= 0 && (dis > tmp - source || dis == -1)) {
                dis = tmp - source;
                m = i;
            }
        }
        // When no entry is at least key, the last index is returned, which is -1 for an empty
        // array.
        if (m == -1)
            m = n - 1;
        return m;
    }

    public static boolean hasKeyword(String value, String keyword) {
        if (value != null && keyword != null)
            return value.indexOf(keyword) != -1;
        else
            return false;
    }

    /**
     * 格式化字符串
     */
    public static SpannableStringBuilder sectionFormat(String value, String format, CharacterStyle... cs) {
        String key = String.format(format, value);
        SpannableStringBuilder msgStyle;
        try {
            msgStyle = new SpannableStringBuilder(key);
            // Only the first occurrence of value is styled: format "Pay %s now" with value "10"
            // styles chars 4 to 6. If value is absent, setSpan gets -1 and throws, and the catch
            // returns the text unstyled.
            int i = key.indexOf(value);
            for (CharacterStyle c : cs) {
                msgStyle.setSpan(c, i, i + value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        } catch (Exception e) {
            msgStyle = new SpannableStringBuilder(key);
        }
        return msgStyle;
    }

    public static String toHalfWidth(String input) {
        char[] array = input.toCharArray();
        for (int i = 0; i < array.length; i++) {
            // 12288 becomes a plain space, and chars strictly between 65280 and 65375 shift down
            // by 65248, so 65281 becomes 33. All other chars are kept.
            if (array[i] == 12288)
                array[i] = ' ';
            else if (array[i] > 65280 && array[i] < 65375)
                array[i] = (char) (array[i] - 65248);
        }
        return new String(array);
    }
}
