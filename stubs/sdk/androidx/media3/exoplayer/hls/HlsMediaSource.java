package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for media3-exoplayer-hls's HlsMediaSource: the registry serves that module only up to 1.10.1, which fails
 * against the build's Media3 1.11.1. Media3's DefaultMediaSourceFactory loads {@link Factory} by name for HLS items.
 * It plays a VOD media playlist (or a master playlist's first variant) as the chain of its segments, each read by
 * Media3's progressive extractors (MPEG-TS, fMP4); live playlists, keys and variant switching are not done.
 */
public final class HlsMediaSource extends CompositeMediaSource<Void> {

  /** Made by DefaultMediaSourceFactory with the player's data source factory. */
  public static final class Factory implements MediaSource.Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
      return this;
    }

    @Override
    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
      return this;
    }

    @Override
    public int[] getSupportedTypes() {
      return new int[] {C.CONTENT_TYPE_HLS};
    }

    @Override
    public HlsMediaSource createMediaSource(MediaItem mediaItem) {
      return new HlsMediaSource(mediaItem, dataSourceFactory);
    }
  }

  private final MediaItem mediaItem;
  private final DataSource.Factory dataSourceFactory;
  @Nullable private MediaSource segments;
  @Nullable private IOException loadError;
  @Nullable private ExecutorService loader;

  private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    super.prepareSourceInternal(mediaTransferListener);
    Handler handler = Util.createHandlerForCurrentLooper();
    loader = Executors.newSingleThreadExecutor();
    loader.execute(() -> {
      try {
        MediaSource source = loadSegments();
        handler.post(() -> {
          if (loader == null) return;
          segments = source;
          prepareChildSource(null, source);
        });
      } catch (IOException | RuntimeException e) {
        handler.post(() -> loadError = e instanceof IOException ? (IOException) e : new IOException(e));
      }
    });
  }

  /** Reads the playlist and chains its segments, each with the duration its #EXTINF gives. */
  private MediaSource loadSegments() throws IOException {
    Uri playlist = mediaItem.localConfiguration.uri;
    List<String> lines = read(playlist);
    for (int i = 0; i + 1 < lines.size(); i++) {
      if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
        playlist = resolve(playlist, lines.get(i + 1));
        lines = read(playlist);
        break;
      }
    }
    ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem);
    ProgressiveMediaSource.Factory segmentFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
    long durationMs = C.TIME_UNSET;
    int count = 0;
    for (String line : lines) {
      if (line.startsWith("#EXTINF:")) {
        durationMs = Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        builder.add(segmentFactory.createMediaSource(MediaItem.fromUri(resolve(playlist, line))), durationMs);
        durationMs = C.TIME_UNSET;
        count++;
      }
    }
    if (count == 0) throw new IOException("HLS playlist without segments: " + playlist);
    return builder.build();
  }

  private List<String> read(Uri uri) throws IOException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      dataSource.open(new DataSpec(uri));
      String text = new String(DataSourceUtil.readToEnd(dataSource), StandardCharsets.UTF_8);
      return Arrays.asList(text.trim().split("\\s*\\r?\\n\\s*"));
    } finally {
      dataSource.close();
    }
  }

  private static Uri resolve(Uri base, String reference) {
    return Uri.parse(androidx.media3.common.util.UriUtil.resolve(base.toString(), reference));
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    if (loadError != null) throw loadError;
    super.maybeThrowSourceInfoRefreshError();
  }

  @Override
  protected void onChildSourceInfoRefreshed(Void childSourceId, MediaSource mediaSource, Timeline newTimeline) {
    refreshSourceInfo(newTimeline);
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    return segments.createPeriod(id, allocator, startPositionUs);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    segments.releasePeriod(mediaPeriod);
  }

  @Override
  protected void releaseSourceInternal() {
    super.releaseSourceInternal();
    if (loader != null) loader.shutdownNow();
    loader = null;
    segments = null;
    loadError = null;
  }
}
