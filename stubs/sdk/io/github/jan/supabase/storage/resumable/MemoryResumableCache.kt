// Stand-in for supabase-kt storage-kt 2.x (see ../Storage.kt): the resumable-upload cache the app configures.
package io.github.jan.supabase.storage.resumable

/** Where resumable uploads keep their upload URLs; the app configures one but makes no resumable uploads. */
interface ResumableCache

/** A [ResumableCache] held in memory. */
class MemoryResumableCache : ResumableCache
