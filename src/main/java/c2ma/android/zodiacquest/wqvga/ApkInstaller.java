/*
 * Binds the shared c2ma.android ApkInstaller into this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.wqvga;

public class ApkInstaller extends c2ma.android.ApkInstaller
{
}
