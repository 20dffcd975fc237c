/*
 * Mutable bean pairing a policy type with its list of rules.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class Policy {
    private PolicyType type;
    private List<PolicyRule> rules;
}
