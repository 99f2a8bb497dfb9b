package com.obnetor.xfdm.core.ui.component

/**
 * The two shared button sizes.
 */
enum class XfdmButtonSize {
  /**
   * Any exhaustive when over this type must handle a new size.
   */
  Small,

  Large,
}
