package com.google.android.libraries.places.api.model;

/** Stand-in for Google Places' TypeFilter (not served by Maven Central). */
public enum TypeFilter { CITIES }
