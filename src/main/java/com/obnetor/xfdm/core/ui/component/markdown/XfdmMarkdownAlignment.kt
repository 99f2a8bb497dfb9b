package com.obnetor.xfdm.core.ui.component.markdown

/** Horizontal alignment of a markdown table column, read from its delimiter row. */
enum class XfdmMarkdownAlignment { START, CENTER, END }
