/*
 * Subclass of c2ma.android.J2MEProxy in this game's package, adding no members of its own.
 */
package c2ma.android.zodiacquest.qhd;

public class J2MEProxy extends c2ma.android.J2MEProxy {}
