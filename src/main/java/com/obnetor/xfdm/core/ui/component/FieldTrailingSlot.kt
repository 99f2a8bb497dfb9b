package com.obnetor.xfdm.core.ui.component

/** What to render at the trailing edge of a compact field. */
enum class FieldTrailingSlot {
  /**
   * A field shows exactly one of these, so Loading and Error never appear together.
   */
  None, Loading, Error, Custom, Clear
}
