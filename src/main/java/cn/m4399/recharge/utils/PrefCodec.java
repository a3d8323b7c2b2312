package cn.m4399.recharge.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible encoding of stored keys and values: URL-safe Base64 of UTF-8.
 */
public class PrefCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * URL_SAFE uses - and _ in place of + and /, and NO_WRAP adds no line breaks. decode must use
     * the same flags. For example, "ab" encodes to "YWI=", with padding kept.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF8), FLAGS);
    }

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, FLAGS), UTF8);
    }
}
