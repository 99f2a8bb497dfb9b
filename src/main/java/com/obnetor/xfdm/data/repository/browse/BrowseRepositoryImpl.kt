/*
 * Holds an injected BrowseContract as its only state and declares no other members.
 */
package com.obnetor.xfdm.data.repository.browse

import com.obnetor.xfdm.data.supabase.browse.BrowseContract

import javax.inject.Inject

class BrowseRepositoryImpl @Inject constructor(
    private val remote: BrowseContract
)
