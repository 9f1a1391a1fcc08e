/*
 * Receives the result of a track-info lookup for one audio item and passes it to
 * Audio275506.showTrackInfo. On error codes -1 or -3 the message is kept in lastBadHtml, and every
 * other code is ignored.
 */
package com.welviro.ringtonesmotorola;

final class Audio275506$16
    implements TrackInfoAsyncTask.ResultListener
{
    final Audio275506 this$0;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Audio275506.showTrackInfo(this$0, audioItem, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        this$0.lastBadHtml = s;
    }

    Audio275506$16(Audio275506 audio275506, AudioItem audioitem)
    {
        this$0 = audio275506;
        audioItem = audioitem;
    }
}
