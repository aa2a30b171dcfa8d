package app.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public final class StringUtils {
    /**
     * 按字节截取字符串，如果字节数量未超出，返回原串，如果超出，返回截取的字串
     */
    public static String substringByBytes(String str, int bytesLen) {
        // Null and empty input are returned unchanged.
        if (str == null || str.length() == 0) {
            return str;
        }
        int totalLen = 0;
        int i;
        String curStr;
        int curStrLen;
        // Counts UTF-8 bytes per code point, so a surrogate pair counts as its 4 bytes and is never
        // split. For "a中b" with bytesLen 3: 'a' gives 1, '中' gives 4 > 3, so "a" is returned. A
        // negative bytesLen yields "".
        for (i = 0; i < str.length(); i += curStr.length()) {
            curStr = new String(Character.toChars(str.codePointAt(i)));
            curStrLen = curStr.getBytes(StandardCharsets.UTF_8).length;
            Log.i("yy", "subStringByBytes--> curStrLen=" + curStrLen);
            totalLen += curStrLen;
            if (totalLen > bytesLen) {
                return str.substring(0, i);
            }
        }
        return str;
    }
}
