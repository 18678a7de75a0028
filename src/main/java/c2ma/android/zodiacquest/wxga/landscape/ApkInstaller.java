/*
 * Makes the shared c2ma.android ApkInstaller available under this game's package without changes.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class ApkInstaller extends c2ma.android.ApkInstaller {}
