/*
 * Fills the activity's track-info fields for one item and shows dialog 2 once the lookup returns.
 * It first closes dialog 3 and the loading indicator, then takes artist, album and year from the
 * result and the title and description from the item.
 */
package com.welviro.ringtonesmotorola;

final class Audio275506$17
    implements TrackInfoListener
{
    final Audio275506 this$0;
    final AudioItem localAudioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio275506.hideTrackInfoLoading(this$0);
        this$0.trackInfoTitle = localAudioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = localAudioItem.description;
        Audio275506.refreshTrackInfoLabels(this$0);
        this$0.showingTrackInfo = true;
        Audio275506.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio275506$17(Audio275506 audio275506, AudioItem audioitem)
    {
        this$0 = audio275506;
        localAudioItem = audioitem;
    }
}
