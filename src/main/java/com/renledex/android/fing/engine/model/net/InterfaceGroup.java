package com.renledex.android.fing.engine.model.net;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class InterfaceGroup {
    private final String name;
    private final List<GroupPort> ports;
}
