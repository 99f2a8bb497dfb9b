/*
 * Three summary states for a group of media downloads.
 */
package com.obnetor.xfdm.feature.download

enum class MediaDownloadGroupStatus {
    Active,
    Failed,
    Complete,
}
