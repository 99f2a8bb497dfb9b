package com.obnetor.xfdm.data.supabase.schedule

import java.time.LocalDate
import java.time.ZoneId

/** Monday-based weekday index (Monday = 0 … Sunday = 6). */
fun currentXfdmWeekday(
    date: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai")),
): Int = date.dayOfWeek.value - 1
