/*
 * Passes one item's metadata result to the activity's showStreamInfo. On an error it may record
 * the failing URL.
 */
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
	public final void onLoadError(final String url, final int errorCode) {
		// only error codes BAD_RESULT and BAD_PAGE keep the url
		if (errorCode != LoadMetadataTask.BAD_RESULT && errorCode != LoadMetadataTask.BAD_PAGE) {
			// Returning early leaves lastBadStatusUrl with whatever an earlier error stored.
			return;
		}
		activity.lastBadStatusUrl = url;
	}
}
