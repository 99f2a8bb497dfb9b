/*
 * Lists the answers to a cellular download prompt, from suppressing it for the session to allowing
 * it permanently.
 */
package com.obnetor.xfdm.domain.model.download

enum class CellularOfflineDownloadChoice {
    SuppressPromptThisSession,
    AllowOnce,
    AllowPermanently,
}
