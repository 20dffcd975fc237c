/*
 * Mutable bean holding a rule's target string and the action applied to it.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolicyRule {
    private String target;
    private PolicyAction action;
}
