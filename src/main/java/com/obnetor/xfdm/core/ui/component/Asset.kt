/*
 * Models an asset as either a 64-character lowercase hex hash checked when it is built, or
 * non-blank text; callers read it through value, which is the hash asset itself or the raw text.
 */
package com.obnetor.xfdm.core.ui.component

sealed interface Asset {
    data class OfflineAsset(val assetHash: String) : Asset {
        init {
            // Anything other than exactly 64 lowercase hex characters makes construction throw.
            require("^[0-9a-f]{64}$".toRegex().matches(assetHash))
        }

        override val value: Any = this
    }

    class NamedAsset private constructor(val text: String) : Asset {
        override val value: Any
            get() = text

        companion object {
            fun create(text: String?): NamedAsset? {
                return text?.takeIf { it.isNotBlank() }?.let { NamedAsset(it) }
            }
        }
    }

    val value: Any

    object Factory {
        /** A remote image URL as an asset; null or blank gives no asset. */
        fun fromUrl(url: String?): Asset? = NamedAsset.create(url)
    }
}
