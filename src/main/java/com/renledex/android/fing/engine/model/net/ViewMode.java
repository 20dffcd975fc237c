/*
 * Levels of detail for showing network data.
 */
package com.renledex.android.fing.engine.model.net;

public enum ViewMode {
    STANDARD, SIMPLIFIED, TECHNICAL
}
