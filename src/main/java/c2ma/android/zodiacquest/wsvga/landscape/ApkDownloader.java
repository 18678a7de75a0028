/*
 * Exposes the shared APK downloader under this game's package without adding or changing any
 * behaviour.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class ApkDownloader extends c2ma.android.ApkDownloader {
}
