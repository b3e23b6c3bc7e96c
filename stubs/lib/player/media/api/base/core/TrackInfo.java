// Stand-in for the track-info interface of the native media player library (ijkplayer's ITrackInfo), which is not served.
package lib.player.media.api.base.core;

/**
 * Declares no members, unlike ijkplayer's ITrackInfo, which has getTrackType, getFormat and
 * getLanguage.
 */
public interface TrackInfo {
}
