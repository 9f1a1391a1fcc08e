/*
 * Fills the activity's track-info fields for one audio item once its TrackInfo arrives, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or are blanked when it is null, and the
 * Shoutcast field is always cleared.
 */
package com.welviro.ringtonesmotorola;

final class Audio275504$17 implements TrackInfoListener 
{
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio275504.access$5100(outer);
		outer.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275504.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio275504.access$5300(outer);
		outer.showDialog(2);
	}

	final Audio275504 outer;
	final AudioItem item;
	
	Audio275504$17(Audio275504 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}
}
