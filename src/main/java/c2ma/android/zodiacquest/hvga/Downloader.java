/*
 * Ties the shared Downloader behaviour to this game package.
 */
package c2ma.android.zodiacquest.hvga;

public class Downloader extends c2ma.android.Downloader {
}
