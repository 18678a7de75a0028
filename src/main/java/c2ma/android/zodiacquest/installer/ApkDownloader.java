/*
 * Subclasses c2ma.android.ApkDownloader with an empty body, inheriting everything unchanged.
 */
package c2ma.android.zodiacquest.installer;

public class ApkDownloader extends c2ma.android.ApkDownloader {
}
