/*
 * Immutable name and value pair held in an InterfaceGroup's port list.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GroupPort {
    private final String name, value;
}
