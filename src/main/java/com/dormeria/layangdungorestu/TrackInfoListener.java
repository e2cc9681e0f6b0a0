package com.dormeria.layangdungorestu;

/**
 * Receives a track's tag info.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
