/*
 * Makes the shared c2ma.android J2MEProxy available under this game's package without changes.
 */
package c2ma.android.zodiacquest.wxga.landscape;

public class J2MEProxy extends c2ma.android.J2MEProxy  {}
