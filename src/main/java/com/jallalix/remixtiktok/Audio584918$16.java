package com.jallalix.remixtiktok;

final class Audio584918$16 implements TrackInfoLoader.Callback
{
	final Audio584918 owner;
	final AudioItem track;

	Audio584918$16(Audio584918 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(TrackDetails result)
	{
		// Passes the result on together with the track this callback was made for.
		this.owner.processTrackInfo(this.track, result);
	}

	@Override
	public final void onFilePicked(String filename, int operation)
	{
		// Only operations -3 and -1 record the filename in lastHtml; any other code is ignored.
		if ((operation == -3) || (operation == -1))
			this.owner.lastHtml = filename;
	}
}
