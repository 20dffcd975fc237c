/*
 * Ways to group nodes; NetworkSnapshot starts at NONE.
 */
package com.renledex.android.fing.engine.model.net;

public enum GroupingType {
    NONE, STATE, LAST_CHANGE, LOCATION, DEVICE_CATEGORY, USER_CATEGORY, USER
}
