/*
 * Pairs each status filter with a label and a finished flag, which is null for All.
 */
package com.obnetor.xfdm.domain.model.discover

enum class DiscoverStatus(val label: String, val isFinished: Boolean?) {
    All("全部", null),
    Ongoing("连载中", false),
    Finished("已完结", true);
}
