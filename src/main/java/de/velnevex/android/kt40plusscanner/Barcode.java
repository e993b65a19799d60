package de.velnevex.android.kt40plusscanner;

/**
 * A scanned code. ScanListActivity keeps a list of them; the articles and their counts live in its
 * map.
 */
public class Barcode {
}
