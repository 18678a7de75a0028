/*
 * Subclasses c2ma.android.Downloader with an empty body, inheriting everything unchanged.
 */
package c2ma.android.zodiacquest.installer;

public class Downloader extends c2ma.android.Downloader {
}
