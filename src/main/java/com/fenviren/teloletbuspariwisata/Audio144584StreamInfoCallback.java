/*
 * Passes one item's metadata result to showStreamInfo. It records the URL only for BAD_RESULT and
 * BAD_PAGE.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144584StreamInfoCallback implements LoadMetadataTask.Callback {
	Audio144584StreamInfoCallback(Audio144584 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(StreamMetadata itemResult) {
		Audio144584.showStreamInfo(audio, item, itemResult);
	}

	@Override
	public final void onLoadError(String url, int cause) {
		switch (cause) {
			case LoadMetadataTask.BAD_RESULT:
			case LoadMetadataTask.BAD_PAGE: audio.lastBadStatusUrl = url; break;
			// NOT_FETCHED, and any code not listed here, leaves lastBadStatusUrl unchanged.
			case LoadMetadataTask.NOT_FETCHED: break;
		}
	}

	final Audio144584 audio;
	final AudioItem item;
}
