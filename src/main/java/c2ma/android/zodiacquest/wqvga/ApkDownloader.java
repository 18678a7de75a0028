/*
 * Binds the shared c2ma.android ApkDownloader into this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.wqvga;

public class ApkDownloader extends c2ma.android.ApkDownloader
{
}
