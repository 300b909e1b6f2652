/*
 * Holds the two error-page strings: code 9001 for the message and 9002 for the retry button. They
 * are in Korean when the default locale's language is ko and in English otherwise.
 */
package com.zenvitec.buzzstore.sdk;

import android.util.SparseArray;

import java.util.Locale;

class ErrorMessages {
    static SparseArray<String> messages =  new SparseArray<String>();

    static void init() {
        String currentLanguage = Locale.getDefault().getLanguage();

        if (messages.size() > 0) {
            messages.clear();
        }

        if (currentLanguage.equals("ko")) {
            messages.put(9001,
                    "페이지를 불러오는데 실패하였습니다.\n잠시 후 다시 시도해주세요.");
            messages.put(9002, "다시 시도");
        } else {
            messages.put(9001,
                    "Page failed to load.\nPlease try again later");
            messages.put(9002, "Page reload");
        }
    }

    static String get(int resultCode) {
        return messages.get(resultCode);
    }

    /**
     * Returns null for a code that is not loaded, including before init; otherwise newlines become
     * <br> for use in HTML.
     */
    static String getHtmlMessage(int resultCode) {
        if (get(resultCode) != null) {
            return get(resultCode).replace("\n", "<br>");
        } else {
            return null;
        }
    }

}
