/*
 * Exposes the shared c2ma.android.ApkInstaller under this game's package, unchanged, with no added
 * members.
 */
package c2ma.android.zodiacquest.wvga;

public class ApkInstaller extends c2ma.android.ApkInstaller {

}
