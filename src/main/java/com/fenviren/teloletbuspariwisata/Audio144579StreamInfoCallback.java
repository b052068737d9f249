package com.fenviren.teloletbuspariwisata;

final class Audio144579StreamInfoCallback implements LoadMetadataTask.Callback {

	private final AudioItem item;

	private final Audio144579 activity;

	Audio144579StreamInfoCallback(final Audio144579 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(final StreamMetadata info) {
		Audio144579.showStreamInfo(activity, item, info);
	}

	@Override
	public final void onLoadError(final String detail, final int errorCode) {
		// only error codes -3 and -1 keep the detail
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastBadHtml = detail;
	}
}
