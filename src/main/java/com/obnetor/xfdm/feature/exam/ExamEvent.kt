/*
 * Declares exam events; the shown enum has one value, Close.
 */
package com.obnetor.xfdm.feature.exam

internal enum class ExamEvent { Close }
