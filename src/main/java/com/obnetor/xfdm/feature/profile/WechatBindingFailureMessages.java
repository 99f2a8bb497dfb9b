/*
 * Maps each WechatBindingFailureReason constant to its user-facing message. messageFor only
 * delegates to messageForReason. Each of the nine listed reasons returns its own fixed string, and
 * there is no shared fallback text.
 */
package com.obnetor.xfdm.feature.profile;

import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason;

import kotlin.NoWhenBranchMatchedException;

public abstract class WechatBindingFailureMessages {
    public static final String messageFor(WechatBindingFailureReason reason) {
        return messageForReason(reason);
    }

    public static final String messageForReason(WechatBindingFailureReason failureReason) {
        // Each listed constant returns its message directly. A null reason throws
        // NullPointerException, because Java switches on an enum by calling its ordinal.
        switch (failureReason) {
            case AuthRequired:
                return "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u7ba1\u7406\u5fae\u4fe1\u7ed1\u5b9a";
            case AlreadyBound:
                return "\u8be5\u8d26\u53f7\u5df2\u7ed1\u5b9a\u5fae\u4fe1";
            case RateLimited:
                return "\u64cd\u4f5c\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            case Misconfigured:
                return "\u5fae\u4fe1\u7ed1\u5b9a\u670d\u52a1\u5c1a\u672a\u914d\u7f6e\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            case Network:
                return "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
            case ServiceUnavailable:
                return "\u5fae\u4fe1\u7ed1\u5b9a\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u4e0d\u5f71\u54cd\u5176\u4ed6\u529f\u80fd";
            case InvalidRequest:
                return "\u901a\u77e5\u504f\u597d\u6682\u65f6\u65e0\u6cd5\u4fdd\u5b58\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5";
            case InvalidResponse:
                return "\u5fae\u4fe1\u7ed1\u5b9a\u670d\u52a1\u8fd4\u56de\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            case Unknown:
                return "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            // Reached by any enum constant not listed above. It throws
            // NoWhenBranchMatchedException instead of returning a message, so adding a reason to
            // the enum also needs a case here.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
