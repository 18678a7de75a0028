/*
 * Makes the shared c2ma.android Downloader available under this game's package without changes.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class Downloader extends c2ma.android.Downloader {}
