/*
 * Makes the shared c2ma.android ApkDownloader available under this game's package without changes.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class ApkDownloader extends c2ma.android.ApkDownloader {}
