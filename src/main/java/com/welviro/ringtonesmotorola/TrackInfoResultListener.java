/*
 * Listener that forwards each lookup result together with its item to Audio275513. On error it
 * records the text in lastBadHtml only for some codes.
 */
package com.welviro.ringtonesmotorola;

final class TrackInfoResultListener
		implements TrackInfoLookup.ResultListener
{
	final AudioItem item;
	final Audio275513 audio;

	TrackInfoResultListener(Audio275513 paramAudio, AudioItem paramAudioItem)
	{
		this.audio = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(LookupResult paramLookupResult)
	{
		Audio275513.access$3100(this.audio, this.item, paramLookupResult);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only -1 and -3 fall out of the switch to the assignment; every other code returns first
		// and is ignored.
		switch (paramInt)
		{
			default:
				return;
			case -1:
			case -3:
		}
		this.audio.lastBadHtml = paramString;
	}
}
