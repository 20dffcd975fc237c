/*
 * Logs one join or leave on the network timeline. A single action applies to the whole list of
 * members, and an optional message comes with it. Each Member bundles a profile with its role,
 * join time, inviter and permissions.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.cloud.user.profile.Profile;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

/**
 * Members joining or leaving a shared network.
 */
@Getter
public class MembershipEvent extends Event {
    private final Action action;
    private final List<Member> members;
    private final String message;

    public MembershipEvent(long timestamp, Action action, List<Member> members, String message) {
        super(timestamp);
        this.action = action;
        this.members = members;
        this.message = message;
    }

    public enum Action {JOINED, LEFT}

    /**
     * Lombok's constructor takes profile, role, joinTime, inviter and permissions in that order,
     * so reordering these fields changes the meaning of every existing call.
     */
    @Getter
    @AllArgsConstructor
    public static class Member {
        private final Profile profile;
        private final String role;
        private final long joinTime;
        private final String inviter;
        private final List<String> permissions;
    }
}
