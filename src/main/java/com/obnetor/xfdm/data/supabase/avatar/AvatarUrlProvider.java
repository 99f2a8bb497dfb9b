package com.obnetor.xfdm.data.supabase.avatar;

/**
 * Resolves avatar storage paths to public URLs.
 */
public interface AvatarUrlProvider {
    /**
     * Maps one storage path to a public URL String.
     */
    String publicUrl(String path);
}
