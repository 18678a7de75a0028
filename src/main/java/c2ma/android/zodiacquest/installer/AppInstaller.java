/*
 * Subclasses c2ma.android.AppInstaller with an empty body, inheriting everything unchanged.
 */
package c2ma.android.zodiacquest.installer;

public class AppInstaller extends c2ma.android.AppInstaller {
}
