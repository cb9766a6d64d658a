package com.belroria.android.g.database;

/**
 * Settings provider
 * We use it as is.
 */
public class SettingsProvider extends com.miritec.android.database.SettingsProvider {

}
