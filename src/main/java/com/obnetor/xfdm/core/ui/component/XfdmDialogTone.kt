package com.obnetor.xfdm.core.ui.component

/** Tone of a dialog's primary button. */
enum class XfdmDialogTone {
  /** Ordinary confirm. */
  Neutral,

  /** Destructive confirm. */
  Danger,
}
