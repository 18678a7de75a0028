/*
 * Makes the shared c2ma.android AppInstaller available under this game's package without changes.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class AppInstaller extends c2ma.android.AppInstaller {}
