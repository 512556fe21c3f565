package com.evraro.laguqosidahlengkapoffline;

final class Audio211120$16 implements HtmlLoadTask.ResultListener {

    final Audio211120 this$0;
    final AudioItem val$item;

    Audio211120$16(Audio211120 paramMainActivity, AudioItem item) {
        this$0 = paramMainActivity;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 store the page in lastBadHtml. Every other status leaves the
        // earlier value in place.
        switch (status) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
        }
    }

}
