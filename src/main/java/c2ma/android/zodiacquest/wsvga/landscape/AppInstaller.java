/*
 * Exposes the shared app installer under this game's package without adding or changing any
 * behaviour.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

public class AppInstaller extends c2ma.android.AppInstaller {
}
