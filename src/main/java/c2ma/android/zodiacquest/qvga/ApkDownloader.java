/*
 * Subclasses c2ma.android.ApkDownloader under this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.qvga;

public class ApkDownloader extends c2ma.android.ApkDownloader {

}
