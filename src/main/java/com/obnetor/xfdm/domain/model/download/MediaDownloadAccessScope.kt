/*
 * Distinguishes the two access scopes a media download can belong to.
 */
package com.obnetor.xfdm.domain.model.download

enum class MediaDownloadAccessScope {
    PublicInstallation,

    SageAccount,
}
