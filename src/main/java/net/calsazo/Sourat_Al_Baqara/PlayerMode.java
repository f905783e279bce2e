/*
 * Lists the two default play modes; the enum holds no data or logic of its own.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * How a podcast episode is played by default: streamed from its address, or downloaded first.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
