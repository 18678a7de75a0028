/*
 * Subclasses c2ma.android.ApkInstaller with an empty body, inheriting everything unchanged.
 */
package c2ma.android.zodiacquest.installer;

public class ApkInstaller extends c2ma.android.ApkInstaller {
}
