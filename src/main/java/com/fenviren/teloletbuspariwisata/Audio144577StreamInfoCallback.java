/*
 * Adapts LoadMetadataTask results for one AudioItem. A success goes to Audio144577.showStreamInfo,
 * and some failures record the URL on the outer object.
 */
package com.fenviren.teloletbuspariwisata;

final class Audio144577StreamInfoCallback implements LoadMetadataTask.Callback {
	final Audio144577 outer;
	final AudioItem item;
	
	Audio144577StreamInfoCallback (Audio144577 audio144577, AudioItem item) {
		outer = audio144577;
		this.item = item;
	}
	
    @Override
    public final void onItemLoaded(StreamMetadata result) {
        Audio144577.showStreamInfo(outer, item, result);
    }

	@Override
	public final void onLoadError(String url, int cause) {
		// Only BAD_RESULT and BAD_PAGE store the URL; any other cause is ignored.
		switch (cause) {
		case LoadMetadataTask.BAD_RESULT:
		case LoadMetadataTask.BAD_PAGE:
			outer.lastBadStatusUrl = url;
			break;
		}			
	}
}
