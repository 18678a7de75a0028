/*
 * Exposes the shared downloader under this game's package without adding or changing any
 * behaviour.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class Downloader extends c2ma.android.Downloader {
}
