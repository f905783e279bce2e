package net.calsazo.Sourat_Al_Baqara;

/** Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread. */
public interface TrackInfoCallback {
    /** @param info the tags, or null when the track has none or cannot be read */
    void onTrackInfo(TrackInfo info);
}
