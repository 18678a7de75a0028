/*
 * Exposes the shared APK installer under this game's package without adding or changing any
 * behaviour.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class ApkInstaller extends c2ma.android.ApkInstaller {
}
