/*
 * Forms the application-wide component type. It joins SingletonComponent with
 * SingletonComponentEntryPoint, whose inject(XfdmApplication) Hilt_XfdmApplication calls. It also
 * adds the danmaku, media download and media player entry points and the builders for
 * activity-retained and service components.
 */
package com.obnetor.appupdate;

import com.obnetor.xfdm.core.media.danmaku.DanmakuEntryPoint;
import com.obnetor.xfdm.core.media.download.MediaDownloadEntryPoint;
import com.obnetor.xfdm.core.media.player.MediaPlayerEntryPoint;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Hilt_XfdmApplication casts its generated component to SingletonComponentEntryPoint, and that
 * cast succeeds only for a component implementing that interface, as this type does.
 */
public abstract class AppComponentEntryPoint
        implements SingletonComponentEntryPoint,
        DanmakuEntryPoint,
        MediaDownloadEntryPoint,
        MediaPlayerEntryPoint,
        FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        SingletonComponent,
        GeneratedComponent {
}
