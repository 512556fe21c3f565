/*
 * Relays an HtmlLoadTask result to an Audio211118 screen: metadata goes to showTrackInfo for the
 * stored item, error statuses -3 and -1 record the failing URL in lastBadHtml, and other statuses
 * are ignored.
 */
package com.evraro.laguqosidahlengkapoffline;

// HTML loader listener
final class HtmlResultListener implements HtmlLoadTask.ResultListener {
    HtmlResultListener(Audio211118 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    private final Audio211118 owner;
    private final AudioItem item;
    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
