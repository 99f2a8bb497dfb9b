package com.obnetor.appupdate;

import android.content.Context;

import okhttp3.OkHttpClient;

public interface ImageLoaderFactory {
  /**
   * The caller supplies the OkHttpClient; none is created here.
   */
  coil3.ImageLoader newImageLoader(Context context, OkHttpClient okHttpClient);
}
