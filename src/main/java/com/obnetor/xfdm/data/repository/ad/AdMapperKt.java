/*
 * Turns a remote ad material row into an OperationalAdMaterial, or null when the row cannot be
 * shown at a given instant. buildAdMaterial checks the placement code and parses the optional
 * start and expiry timestamps through parseInstantOrNull. It then applies the time window,
 * validates the required fields and grid position, and requires the click URL to pass
 * isSecureHttpsUrl. toAdMaterial is a plain alias for buildAdMaterial.
 */
package com.obnetor.xfdm.data.repository.ad;

import dravovex.OperationalAdMaterial;

import com.obnetor.xfdm.domain.model.ad.AdDelivery;
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode;

import java.net.URI;
import java.time.Instant;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

import app.timestamps.IsoTimestampParser;

public abstract class AdMapperKt {
    public static final OperationalAdMaterial toAdMaterial(com.obnetor.xfdm.data.supabase.ad.RemoteAdMaterial remoteAdMaterial, Instant instant) {
        return buildAdMaterial(remoteAdMaterial, instant);
    }

    public static final boolean isSecureHttpsUrl(String url) {
        String host;
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            // The URI constructor throws on malformed input; the Result wrapper turns any
            // Throwable into a failure, which is mapped to null below, so a bad URL yields false
            // instead of an exception.
            result = Result.constructor_impl(new URI(StringsKt.trim(url).toString()));
        } catch (Throwable throwable) {
            Result.Companion companion2 = Result.Companion;
            result = Result.constructor_impl(ResultKt.createFailure(throwable));
        }
        if (Result.isFailure_impl(result)) {
            result = null;
        }
        URI uri = (URI) result;
        // Accepts only an https scheme, compared case-insensitively, with a non-blank host; a
        // relative value such as "/promo" has no scheme and fails, and surrounding spaces are
        // trimmed before parsing.
        return uri != null && StringsKt.equals(uri.getScheme(), "https", true) && (host = uri.getHost()) != null && !StringsKt.isBlank(host);
    }

    // Returns null unless the remote row is a well-formed operational material that is active at the given instant.
    public static final OperationalAdMaterial buildAdMaterial(com.obnetor.xfdm.data.supabase.ad.RemoteAdMaterial remoteAdMaterial, Instant instant) {
        String trimmedAltText;
        AdPlacementCode placementCode = AdPlacementCode.Companion.fromCode(remoteAdMaterial.getPlacementCode());
        // Unknown codes and placements whose delivery is not OperationalMaterial are both
        // rejected.
        if (placementCode == null || placementCode.getDelivery() != AdDelivery.OperationalMaterial) {
            return null;
        }
        Instant startsAt = remoteAdMaterial.getStartsAt() != null ? parseInstantOrNull(remoteAdMaterial.getStartsAt()) : null;
        // A start time that is present but unparseable rejects the row, while an absent one means
        // there is no lower bound; expiry is handled the same way below.
        if (remoteAdMaterial.getStartsAt() != null && startsAt == null) {
            return null;
        }
        Instant expiresAt = remoteAdMaterial.getExpiresAt() != null ? parseInstantOrNull(remoteAdMaterial.getExpiresAt()) : null;
        if (remoteAdMaterial.getExpiresAt() != null && expiresAt == null) {
            return null;
        }
        // The window includes the start and excludes the expiry: with startsAt at 10:00 and
        // expiresAt at 12:00, the instant 10:00 passes and 12:00 is rejected.
        if ((startsAt != null && startsAt.isAfter(instant)) || (expiresAt != null && !expiresAt.isAfter(instant))) {
            return null;
        }
        // Row and column must be at least 1 and sortOrder at least 0; a blank id, title or image
        // URL rejects the row.
        if (StringsKt.isBlank(remoteAdMaterial.getId()) || StringsKt.isBlank(remoteAdMaterial.getTitle()) || StringsKt.isBlank(remoteAdMaterial.getImageUrl()) || remoteAdMaterial.getRow() < 1 || remoteAdMaterial.getColumn() < 1 || remoteAdMaterial.getSortOrder() < 0 || !isSecureHttpsUrl(remoteAdMaterial.getClickUrl())) {
            return null;
        }
        String id = remoteAdMaterial.getId();
        int row = remoteAdMaterial.getRow();
        int column = remoteAdMaterial.getColumn();
        String title = remoteAdMaterial.getTitle();
        String imageUrl = remoteAdMaterial.getImageUrl();
        String altText = remoteAdMaterial.getAltText();
        String normalizedAltText = null;
        // Alt text that is blank after trimming becomes null, so consumers get either non-blank
        // text or none.
        if (altText != null && (trimmedAltText = StringsKt.trim(altText).toString()) != null && trimmedAltText.length() > 0) {
            normalizedAltText = trimmedAltText;
        }
        return new OperationalAdMaterial(id, placementCode, row, column, title, imageUrl, remoteAdMaterial.getClickUrl(), normalizedAltText, startsAt, expiresAt, remoteAdMaterial.getSortOrder());
    }

    public static final Instant parseInstantOrNull(String value) {
        return IsoTimestampParser.INSTANCE.parseOrNull(value);
    }
}
