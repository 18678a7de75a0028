/*
 * Ties the shared AppInstaller behaviour to this game package.
 */
package c2ma.android.zodiacquest.hvga;

public class AppInstaller extends c2ma.android.AppInstaller {
}
