/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3 and the
 * loading indicator.
 */
package com.welviro.ringtonesmotorola;

final class Audio275506$18
    implements Runnable
{
    final Audio275506 this$0;
    final AudioItem localAudioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio275506.hideTrackInfoLoading(this$0);
        Audio275506.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = localAudioItem.title;
        // Blanked so values from a previously shown item are not carried over.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = localAudioItem.description;
        Audio275506.refreshTrackInfoLabels(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio275506$18(Audio275506 audio275506, AudioItem audioitem)
    {
        this$0 = audio275506;
        localAudioItem = audioitem;
    }
}
