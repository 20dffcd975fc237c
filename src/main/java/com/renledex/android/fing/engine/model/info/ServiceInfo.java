/*
 * Name and id are fixed by the constructor; url, description and icon are set later and start
 * null.
 */
package com.renledex.android.fing.engine.model.info;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@RequiredArgsConstructor
public class ServiceInfo {
    private final String name, id;
    private String url, description, icon;
}
