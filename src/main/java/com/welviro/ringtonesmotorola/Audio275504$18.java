/*
 * Runnable that shows the track-info dialog for an item without fetched details. It removes dialog
 * 3 and calls the activity's access$5100 and access$5300 helpers. It then takes the title and
 * description from the item, blanks artist, album, year and Shoutcast, and shows dialog 2.
 */
package com.welviro.ringtonesmotorola;

final class Audio275504$18 implements Runnable
{

	final Audio275504 outer;
	final AudioItem item;
	Audio275504$18(Audio275504 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio275504.access$5100(outer);
		Audio275504.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio275504.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
