/*
 * Holds one parsed status line of a Shoutcast server. parse strips tags from the page, splits the
 * rest into seven fields and fills in the six numbers and the song title. empty() returns one
 * shared instance with all counts at zero and an empty title.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * The status of a live stream as its server reports it on the Shoutcast v1 status page (7.html),
 * whose body is one line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Non-zero when the stream source is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The song now playing; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no data" instance; callers compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Reads a status page; null when the page holds no status line. */
    static ShoutcastInfo parse(String html) {
        // The limit of 7 keeps commas inside the song title. For example, "3,1,10,100,5,128,A, B"
        // gives the title "A, B".
        final String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than six commas, including an empty page, has no status line.
        if (values.length < 7) {
            return null;
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        // One non-numeric field rejects the whole line, so a partly filled instance is never
        // returned.
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values[6].trim();
        return info;
    }
}
