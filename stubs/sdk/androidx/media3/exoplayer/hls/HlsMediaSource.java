package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.FixedTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for media3-exoplayer-hls's HlsMediaSource: the registry serves that module only up to 1.10.1, which fails
 * against the build's Media3 1.11.1. Media3's DefaultMediaSourceFactory loads {@link Factory} by name for HLS items.
 * It plays a VOD media playlist as the chain of its segments (one period each), each read by Media3's progressive
 * extractors (MPEG-TS, fMP4). Each variant of a master playlist is such a chain (their segments aligned, as HLS asks);
 * a period then shows one video track group of the variants (the extracted video format with the master's BANDWIDTH,
 * RESOLUTION, CODECS and FRAME-RATE) beside the first variant's other groups, and plays the variant the video
 * selection picks (an adaptive one picks by the bandwidth estimate when the player selects tracks), switching when the
 * player selects again (a track selection override). No switching by bandwidth inside a segment; live playlists, keys
 * and alternative renditions (#EXT-X-MEDIA) are not done.
 */
public final class HlsMediaSource extends CompositeMediaSource<Integer> {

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

  private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z-]+)=(?:\"([^\"]*)\"|([^,]*))");

  private final MediaItem mediaItem;
  private final DataSource.Factory dataSourceFactory;
  /** One segment chain per variant (one in all for a media playlist), their #EXT-X-STREAM-INF attributes, timelines. */
  @Nullable private List<MediaSource> variants;
  @Nullable private List<Map<String, String>> attributes;
  @Nullable private Timeline[] timelines;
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
        List<Map<String, String>> variantAttributes = new ArrayList<>();
        List<MediaSource> sources = loadVariants(variantAttributes);
        handler.post(() -> {
          if (loader == null) return;
          variants = sources;
          attributes = variantAttributes;
          timelines = new Timeline[sources.size()];
          for (int i = 0; i < sources.size(); i++) prepareChildSource(i, sources.get(i));
        });
      } catch (IOException | RuntimeException e) {
        handler.post(() -> loadError = e instanceof IOException ? (IOException) e : new IOException(e));
      }
    });
  }

  /** Reads the playlist: a master's variants each as their segment chain, or a media playlist's own chain. */
  private List<MediaSource> loadVariants(List<Map<String, String>> variantAttributes) throws IOException {
    Uri playlist = mediaItem.localConfiguration.uri;
    List<String> lines = read(playlist);
    List<MediaSource> sources = new ArrayList<>();
    for (int i = 0; i + 1 < lines.size(); i++) {
      if (lines.get(i).startsWith("#EXT-X-STREAM-INF:")) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(lines.get(i).substring(18));
        while (matcher.find()) {
          values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        variantAttributes.add(values);
        Uri variant = resolve(playlist, lines.get(i + 1));
        sources.add(loadSegments(variant, read(variant)));
      }
    }
    if (sources.isEmpty()) sources.add(loadSegments(playlist, lines));
    return sources;
  }

  /** Chains a media playlist's segments, each with the duration its #EXTINF gives. */
  private MediaSource loadSegments(Uri playlist, List<String> lines) throws IOException {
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
  protected void onChildSourceInfoRefreshed(Integer variant, MediaSource mediaSource, Timeline newTimeline) {
    timelines[variant] = newTimeline;
    if (!Arrays.asList(timelines).contains(null)) refreshSourceInfo(timelines[0]);
  }

  @Override
  protected MediaPeriodId getMediaPeriodIdForChildMediaPeriodId(Integer variant, MediaPeriodId mediaPeriodId) {
    int index = timelines[variant].getIndexOfPeriod(mediaPeriodId.periodUid);
    return mediaPeriodId.copyWithPeriodUid(timelines[0].getUidOfPeriod(index));
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    if (variants.size() == 1) return variants.get(0).createPeriod(id, allocator, startPositionUs);
    int index = timelines[0].getIndexOfPeriod(id.periodUid);
    MediaPeriod[] periods = new MediaPeriod[variants.size()];
    for (int i = 0; i < periods.length; i++) {
      MediaPeriodId variantId = id.copyWithPeriodUid(timelines[i].getUidOfPeriod(index));
      periods[i] = variants.get(i).createPeriod(variantId, allocator, startPositionUs);
    }
    return new VariantPeriod(periods);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    if (!(mediaPeriod instanceof VariantPeriod)) {
      variants.get(0).releasePeriod(mediaPeriod);
      return;
    }
    MediaPeriod[] periods = ((VariantPeriod) mediaPeriod).periods;
    for (int i = 0; i < periods.length; i++) variants.get(i).releasePeriod(periods[i]);
  }

  @Override
  protected void releaseSourceInternal() {
    super.releaseSourceInternal();
    if (loader != null) loader.shutdownNow();
    loader = null;
    variants = null;
    attributes = null;
    timelines = null;
    loadError = null;
  }

  /**
   * One period of every variant: its track groups are the variants' video group, then the first variant's other
   * groups (the variants' other groups in the same order); it plays the variant the video selection picks.
   */
  private final class VariantPeriod implements MediaPeriod, MediaPeriod.Callback {
    private final MediaPeriod[] periods;
    @Nullable private Callback callback;
    @Nullable private TrackGroupArray trackGroups;
    private int prepared;
    private int active = -1;

    VariantPeriod(MediaPeriod[] periods) {
      this.periods = periods;
    }

    private MediaPeriod playing() {
      return periods[Math.max(active, 0)];
    }

    /** A variant's group for one of this period's groups: 0 its video group, n its n-th other group. */
    private TrackGroup variantGroup(int variant, int group) {
      TrackGroupArray groups = periods[variant].getTrackGroups();
      int other = 0;
      for (int i = 0; i < groups.length; i++) {
        boolean video = MimeTypes.isVideo(groups.get(i).getFormat(0).sampleMimeType);
        if (video ? group == 0 : ++other == group) return groups.get(i);
      }
      throw new IllegalStateException("HLS variant " + variant + " without track group " + group);
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
      this.callback = callback;
      for (MediaPeriod period : periods) period.prepare(this, positionUs);
    }

    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
      if (++prepared < periods.length) return;
      Format[] formats = new Format[periods.length];
      for (int i = 0; i < periods.length; i++) {
        Map<String, String> values = attributes.get(i);
        Format.Builder format = variantGroup(i, 0).getFormat(0).buildUpon().setId(i);
        if (values.containsKey("BANDWIDTH")) format.setPeakBitrate(Integer.parseInt(values.get("BANDWIDTH")));
        if (values.containsKey("RESOLUTION")) {
          String[] size = values.get("RESOLUTION").split("x");
          format.setWidth(Integer.parseInt(size[0])).setHeight(Integer.parseInt(size[1]));
        }
        String codecs = Util.getCodecsOfType(values.get("CODECS"), C.TRACK_TYPE_VIDEO);
        if (codecs != null) format.setCodecs(codecs);
        if (values.containsKey("FRAME-RATE")) format.setFrameRate(Float.parseFloat(values.get("FRAME-RATE")));
        formats[i] = format.build();
      }
      TrackGroup[] groups = new TrackGroup[periods[0].getTrackGroups().length];
      groups[0] = new TrackGroup("variants", formats);
      for (int i = 1; i < groups.length; i++) groups[i] = variantGroup(0, i);
      trackGroups = new TrackGroupArray(groups);
      callback.onPrepared(this);
    }

    @Override
    public void onContinueLoadingRequested(MediaPeriod source) {
      if (source == playing()) callback.onContinueLoadingRequested(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
      for (MediaPeriod period : periods) period.maybeThrowPrepareError();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
      return trackGroups;
    }

    /** On a change of variant the others' streams are released (their loading stops) and the new one's selected. */
    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
        boolean[] streamResetFlags, long positionUs) {
      int variant = Math.max(active, 0);
      for (ExoTrackSelection selection : selections) {
        if (selection != null && trackGroups.indexOf(selection.getTrackGroup()) == 0) {
          // as a chunk source does before a chunk: the selection picks its track (an adaptive one by the bandwidth)
          MediaChunkIterator[] chunks = new MediaChunkIterator[selection.length()];
          Arrays.fill(chunks, MediaChunkIterator.EMPTY);
          selection.updateSelectedTrack(positionUs, 0, C.TIME_UNSET, Collections.emptyList(), chunks);
          variant = selection.getIndexInTrackGroup(selection.getSelectedIndex());
        }
      }
      boolean change = variant != active;
      if (change) {
        int n = selections.length;
        for (int i = 0; i < periods.length; i++) {
          if (i == variant) continue;
          periods[i].selectTracks(new ExoTrackSelection[n], new boolean[n], i == active ? streams : new SampleStream[n],
              new boolean[n], positionUs);
        }
        active = variant;
      }
      ExoTrackSelection[] variantSelections = new ExoTrackSelection[selections.length];
      for (int i = 0; i < selections.length; i++) {
        if (selections[i] == null) continue;
        // the variants' groups are the extractors' own: one format each
        int group = trackGroups.indexOf(selections[i].getTrackGroup());
        variantSelections[i] = new FixedTrackSelection(variantGroup(active, group), 0);
      }
      // A new variant's streams start at the segment's start, its key frame (a seek inside an MPEG-TS segment lands
      // past it and shows no video until the next one); the renderers skip to positionUs.
      long selectedUs = playing().selectTracks(variantSelections, mayRetainStreamFlags, streams, streamResetFlags,
          change ? 0 : positionUs);
      return change ? positionUs : selectedUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
      playing().discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public long readDiscontinuity() {
      return playing().readDiscontinuity();
    }

    @Override
    public long seekToUs(long positionUs) {
      return playing().seekToUs(positionUs);
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
      return playing().getAdjustedSeekPositionUs(positionUs, seekParameters);
    }

    @Override
    public long getBufferedPositionUs() {
      return playing().getBufferedPositionUs();
    }

    @Override
    public long getNextLoadPositionUs() {
      return playing().getNextLoadPositionUs();
    }

    @Override
    public boolean continueLoading(LoadingInfo loadingInfo) {
      return playing().continueLoading(loadingInfo);
    }

    @Override
    public boolean isLoading() {
      return playing().isLoading();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
      playing().reevaluateBuffer(positionUs);
    }
  }
}
