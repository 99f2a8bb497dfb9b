/*
 * Static mapping from search sort enums to lowercase strings: sortColumn gives a snake_case column
 * name and sortDirection gives asc or desc. The to* methods only delegate to them.
 */
package com.obnetor.xfdm.data.supabase.search;

import com.obnetor.xfdm.domain.model.search.SearchSortBy;
import com.obnetor.xfdm.domain.model.search.SearchSortOrder;

import kotlin.NoWhenBranchMatchedException;

public abstract class SearchSortMapper {
    public static final String toColumnName(SearchSortBy sortBy) {
        return sortColumn(sortBy);
    }

    public static final String toOrderName(SearchSortOrder sortOrder) {
        return sortDirection(sortOrder);
    }

    public static final String sortColumn(SearchSortBy sortBy) {
        // Example: ReleaseDate maps to release_date and Title to title. A null sortBy throws
        // NullPointerException, and an unlisted constant throws NoWhenBranchMatchedException.
        switch (sortBy) {
            case CreatedAt:
                return "created_at";
            case UpdatedAt:
                return "updated_at";
            case ViewCount:
                return "view_count";
            case BangumiScore:
                return "bangumi_score";
            case ReleaseYear:
                return "release_year";
            case ReleaseDate:
                return "release_date";
            case Title:
                return "title";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final String sortDirection(SearchSortOrder sortOrder) {
        // Only Asc and Desc are mapped; anything else reaches the default and throws.
        switch (sortOrder) {
            case Asc:
                return "asc";
            case Desc:
                return "desc";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
