/*
 * Suspending DAO contract for ad placements. It inserts one placement with a code, ad id, Instant
 * and LocalDate, lists all placements, or deletes placements by ad id.
 */
package com.obnetor.xfdm.data.local.ad;

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode;

import java.time.Instant;
import java.time.LocalDate;

import kotlin.coroutines.Continuation;

public interface AdPlacementDao {
    Object deletePlacement(String adId, Continuation continuation);

    Object getPlacements(Continuation continuation);

    Object insertPlacement(AdPlacementCode adPlacementCode, String adId, Instant instant, LocalDate localDate, Continuation continuation);
}
