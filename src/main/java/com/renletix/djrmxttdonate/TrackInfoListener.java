/*
 * Single-method callback, so implementations can be lambdas.
 */
package com.renletix.djrmxttdonate;

/**
 * Receives the tags of a track, or null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
