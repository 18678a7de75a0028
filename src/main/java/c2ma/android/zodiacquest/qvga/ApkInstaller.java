/*
 * Subclasses c2ma.android.ApkInstaller under this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.qvga;

public class ApkInstaller extends c2ma.android.ApkInstaller {

}
