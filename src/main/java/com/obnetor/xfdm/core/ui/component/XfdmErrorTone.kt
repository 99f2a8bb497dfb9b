/*
 * Five tones an error display can take, from Neutral to Bad.
 */
package com.obnetor.xfdm.core.ui.component

enum class XfdmErrorTone {
    Neutral,
    Running,
    Ok,
    Warn,
    Bad,
}
