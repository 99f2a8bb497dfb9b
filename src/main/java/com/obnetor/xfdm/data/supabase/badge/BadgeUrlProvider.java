package com.obnetor.xfdm.data.supabase.badge;

/**
 * Converts badge image paths into public URLs.
 */
public interface BadgeUrlProvider {
    /**
     * Maps one badge image path to a public URL String.
     */
    String publicUrl(String path);
}
