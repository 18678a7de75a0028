/*
 * Subclass of c2ma.android.ApkInstaller in this game's package, adding no members of its own.
 */
package c2ma.android.zodiacquest.qhd;

public class ApkInstaller extends c2ma.android.ApkInstaller {

}
