package com.miritec.android.data;

/**
 * Holds no data: the settings screens declare a field of this type and never use it.
 */
public class Settings {
}
