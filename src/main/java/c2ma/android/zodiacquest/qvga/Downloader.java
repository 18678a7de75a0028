/*
 * Subclasses c2ma.android.Downloader under this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.qvga;

public class Downloader extends c2ma.android.Downloader {

}
