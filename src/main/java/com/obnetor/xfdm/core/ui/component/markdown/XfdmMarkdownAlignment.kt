package com.obnetor.xfdm.core.ui.component.markdown

/** Column alignment of a markdown table, from the colons of its delimiter row. */
enum class XfdmMarkdownAlignment { START, CENTER, END }
