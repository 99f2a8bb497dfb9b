/*
 * Tells whether an attachment is absent, partly present or fully present.
 */
package com.obnetor.xfdm.domain.model.download

enum class MediaDownloadAttachmentState {
    None,
    Partial,
    Complete,
}
