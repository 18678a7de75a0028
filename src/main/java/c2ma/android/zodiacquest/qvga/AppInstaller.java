/*
 * Subclasses c2ma.android.AppInstaller under this game's package, adding nothing.
 */
package c2ma.android.zodiacquest.qvga;

public class AppInstaller extends c2ma.android.AppInstaller {

}
