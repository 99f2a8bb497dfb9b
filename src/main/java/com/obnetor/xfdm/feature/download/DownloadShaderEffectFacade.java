/*
 * An abstract class with no fields or methods, so it offers nothing to call.
 */
package com.obnetor.xfdm.feature.download;

public abstract class DownloadShaderEffectFacade {
}
