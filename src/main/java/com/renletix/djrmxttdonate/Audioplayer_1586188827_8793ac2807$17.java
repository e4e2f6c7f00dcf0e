package com.renletix.djrmxttdonate;

/**
 * Fills the activity's info fields from the fetched track info and then shows dialog 2.
 */
final class Audioplayer_1586188827_8793ac2807$17 implements TrackInfoListener {
    final Audioplayer_1586188827_8793ac2807 this$0;
    final AudioItem val$item;

    Audioplayer_1586188827_8793ac2807$17(Audioplayer_1586188827_8793ac2807 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1586188827_8793ac2807.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // With no track info, artist, album and genre become empty strings, so they are never
        // null.
        if (trackinfo != null) {
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
            this.this$0.infoGenre = trackinfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1586188827_8793ac2807.access$5100(this.this$0);
        // Set before access$5500 and showDialog(2) run, so both see the info as ready.
        this.this$0.trackInfoReady = true;
        Audioplayer_1586188827_8793ac2807.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
