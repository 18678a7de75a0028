/*
 * Binds the shared c2ma.android AppInstaller into this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.wqvga;

public class AppInstaller extends c2ma.android.AppInstaller {

}
