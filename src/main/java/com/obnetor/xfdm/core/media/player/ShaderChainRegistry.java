/*
 * Builds a two-pass Anime4kCompiledPassPlan once, at class load, and exposes it as defaultChain.
 * Pass copy samples the input with nearest filtering, and pass identity samples copy's output the
 * same way; both run at identity scale.
 */
package com.obnetor.xfdm.core.media.player;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ShaderChainRegistry {
    public static final ShaderChainRegistry INSTANCE;
    public static final Anime4kCompiledPassPlan defaultChain;

    public final Anime4kCompiledPassPlan getDefaultChain() {
        return defaultChain;
    }

    static {
        ShaderChainRegistry registry = new ShaderChainRegistry();
        INSTANCE = registry;
        List passes = CollectionsKt.listOf(new Anime4kPassDefinition[]{new Anime4kPassDefinition("copy", CollectionsKt.listOf(new Anime4kPassInput("uTexSampler", PassIdentity.InputPass.INSTANCE, Anime4kTextureFilter.Nearest)), Anime4kFrameScale.Companion.getIdentity()), new Anime4kPassDefinition("identity", CollectionsKt.listOf(new Anime4kPassInput("uTexSampler", new PassIdentity.OutputPass("copy"), Anime4kTextureFilter.Nearest)), Anime4kFrameScale.Companion.getIdentity())});
        // compile runs inside the static initializer, so any exception it throws surfaces as a
        // class initialization failure.
        Anime4kCompiledPassPlan plan = (new Anime4kPassGraph(passes, "identity")).compile();
        defaultChain = plan;
    }
}
