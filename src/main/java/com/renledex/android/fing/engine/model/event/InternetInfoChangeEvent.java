/*
 * Carries the old and new InternetInfo of a change, the same pair NetworkSnapshot keeps as
 * previousInternetInfo and internetInfo.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.InternetInfo;

import lombok.Getter;

@Getter
public class InternetInfoChangeEvent extends Event {
    private final InternetInfo oldInfo, newInfo;

    public InternetInfoChangeEvent(long timestamp, InternetInfo oldInfo, InternetInfo newInfo) {
        super(timestamp);
        this.oldInfo = oldInfo;
        this.newInfo = newInfo;
    }
}
