package com.obnetor.xfdm.feature.exam

/** Whether the user may contribute questions: still checking, open, or blocked until the exams are passed. */
internal enum class EligibilityStatus { Checking, Open, Blocked }
