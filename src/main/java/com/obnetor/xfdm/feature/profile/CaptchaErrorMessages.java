/*
 * Maps a captcha error code string to the user-facing message shown for it. messageFor only
 * delegates to messageForCode. Three codes have their own text, and every other code gets one
 * shared fallback message.
 */
package com.obnetor.xfdm.feature.profile;

public abstract class CaptchaErrorMessages {
    public static final String messageFor(String code) {
        return messageForCode(code);
    }

    public static final String messageForCode(String code) {
        // Branches on the hash first and then confirms with equals, so a different string that
        // shares a hash still gets the fallback. For example, "captcha_error" reaches its case and
        // passes equals, while "foo" goes to default. A null code throws from hashCode.
        switch (code.hashCode()) {
            case 426758667:
                if (code.equals("captcha_unavailable")) {
                    return "\u9a8c\u8bc1\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                }
                return "\u62fc\u56fe\u672a\u5bf9\u9f50\uff0c\u6216\u9a8c\u8bc1\u5df2\u8fc7\u671f\u3002\u8bf7\u91cd\u65b0\u62d6\u52a8\u5b8c\u6210\u9a8c\u8bc1\u3002";
            case 746870480:
                if (code.equals("captcha_misconfigured")) {
                    return "\u9a8c\u8bc1\u914d\u7f6e\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458";
                }
                return "\u62fc\u56fe\u672a\u5bf9\u9f50\uff0c\u6216\u9a8c\u8bc1\u5df2\u8fc7\u671f\u3002\u8bf7\u91cd\u65b0\u62d6\u52a8\u5b8c\u6210\u9a8c\u8bc1\u3002";
            case 962556931:
                if (code.equals("captcha_error")) {
                    return "\u9a8c\u8bc1\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u9a8c\u8bc1";
                }
                return "\u62fc\u56fe\u672a\u5bf9\u9f50\uff0c\u6216\u9a8c\u8bc1\u5df2\u8fc7\u671f\u3002\u8bf7\u91cd\u65b0\u62d6\u52a8\u5b8c\u6210\u9a8c\u8bc1\u3002";
            default:
                return "\u62fc\u56fe\u672a\u5bf9\u9f50\uff0c\u6216\u9a8c\u8bc1\u5df2\u8fc7\u671f\u3002\u8bf7\u91cd\u65b0\u62d6\u52a8\u5b8c\u6210\u9a8c\u8bc1\u3002";
        }
    }
}
