/*
 * Empty interface with no members, so implementing it requires nothing.
 */
package com.obnetor.xfdm.data.supabase.browse;

public interface BrowseContract {
}
