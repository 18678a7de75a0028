/*
 * Binds the shared c2ma.android Downloader into this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.wqvga;

public class Downloader extends c2ma.android.Downloader
{
}
