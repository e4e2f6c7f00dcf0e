/*
 * Plain holder of a track's artist, album and year as text, null until set.
 */
package com.renletix.djrmxttdonate;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;
}
