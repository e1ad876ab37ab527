package com.google.android.libraries.places.widget.model;

/** Stand-in for Google Places' AutocompleteActivityMode (not served by Maven Central). */
public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
