/*
 * Ties the shared ApkDownloader behaviour to this game package.
 */
package c2ma.android.zodiacquest.hvga;

public class ApkDownloader extends c2ma.android.ApkDownloader {
}
