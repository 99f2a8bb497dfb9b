package com.obnetor.appupdate

import javax.inject.Qualifier

/** Marks the OkHttpClient that the Coil image loader uses. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class XfdmImageOkHttpClient
