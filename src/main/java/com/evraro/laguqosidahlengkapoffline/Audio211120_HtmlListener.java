package com.evraro.laguqosidahlengkapoffline;

final class Audio211120_HtmlListener implements HtmlLoadTask.ResultListener {

    final Audio211120 activity;
    final AudioItem item;

    Audio211120_HtmlListener(Audio211120 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 store the URL in lastBadHtml. Every other status leaves the
        // earlier value in place.
        switch (status) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
        }
    }

}
