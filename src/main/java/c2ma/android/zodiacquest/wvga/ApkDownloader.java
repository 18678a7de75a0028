/*
 * Exposes the shared c2ma.android.ApkDownloader under this game's package, unchanged, with no
 * added members.
 */
package c2ma.android.zodiacquest.wvga;

public class ApkDownloader extends c2ma.android.ApkDownloader {
    
}
