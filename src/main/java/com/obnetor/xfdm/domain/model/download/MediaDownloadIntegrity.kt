/*
 * Records a media download's integrity state, including when repair is required.
 */
package com.obnetor.xfdm.domain.model.download

enum class MediaDownloadIntegrity {
    Pending,
    Complete,
    Incomplete,
    RepairRequired,
}
