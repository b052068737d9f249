/*
 * Relays stream metadata results for Audio144576 to showStreamInfo. On failure it stores the URL
 * in lastBadStatusUrl, but only for BAD_RESULT and BAD_PAGE.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144576StreamInfoCallback implements LoadMetadataTask.Callback
{
	final Audio144576 activity;
	final AudioItem item;

	Audio144576StreamInfoCallback(
		Audio144576 activity,
		AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(StreamMetadata result)
	{
		Audio144576.showStreamInfo(activity, item, result);
	}

	@Override
	public final void onLoadError(String url, int errorCode)
	{
		// Any other error code matches no case and changes nothing.
		switch(errorCode)
		{
		case LoadMetadataTask.BAD_RESULT:
		case LoadMetadataTask.BAD_PAGE:
			activity.lastBadStatusUrl = url;
			break;
		}
	}
}
