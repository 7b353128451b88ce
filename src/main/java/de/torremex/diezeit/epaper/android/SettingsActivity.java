/*
 * Settings screen with no code of its own; its behaviour comes from ZeitActivity.
 */
package de.torremex.diezeit.epaper.android;

public class SettingsActivity extends ZeitActivity {}
