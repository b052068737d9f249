package com.fenviren.teloletbuspariwisata;

final class Audio144573StreamInfoCallback implements LoadMetadataTask.Callback {

	final Audio144573 parentActivity;
	final AudioItem item;

	Audio144573StreamInfoCallback(Audio144573 parentActivity, AudioItem item) {
		this.parentActivity = parentActivity;
		this.item = item;
	}

	// Called on successful loading of the item.
	@Override
	public final void onItemLoaded(StreamMetadata result) {
		Audio144573.showStreamInfo(parentActivity, item, result);
	}

	// Called when loading fails; keeps the URL of a bad page or bad result.
	@Override
	public final void onLoadError(String url, int cause) {
		if ((cause == LoadMetadataTask.BAD_RESULT) || (cause == LoadMetadataTask.BAD_PAGE)) {
			parentActivity.lastBadStatusUrl = url;
		}
	}

}
