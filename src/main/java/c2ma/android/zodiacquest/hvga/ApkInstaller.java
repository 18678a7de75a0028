/*
 * Ties the shared ApkInstaller behaviour to this game package.
 */
package c2ma.android.zodiacquest.hvga;

public class ApkInstaller extends c2ma.android.ApkInstaller {
}
