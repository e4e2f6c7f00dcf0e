package com.renletix.djrmxttdonate;

/**
 * Same fields as $17 but without a track info lookup: only title and path come from the item,
 * everything else is emptied.
 */
final class Audioplayer_1586188830_86af91735f$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1586188830_86af91735f this$0;

    Audioplayer_1586188830_86af91735f$18(Audioplayer_1586188830_86af91735f activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1586188830_86af91735f.access$5300(this$0);
        // Called here before the fields are set and before trackInfoRequested.
        Audioplayer_1586188830_86af91735f.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1586188830_86af91735f.access$5100(this$0);
        this$0.trackInfoRequested = true;
        this$0.showDialog(2);
    }
}
