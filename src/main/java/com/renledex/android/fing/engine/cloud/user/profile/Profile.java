/*
 * Lombok builds it through Profile.newBuilder(), whose builder methods are named setId, setName
 * and so on, then build().
 */
package com.renledex.android.fing.engine.cloud.user.profile;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * A user's public profile, as other members of a shared network see it.
 */
@Getter
@Setter
@Builder(builderMethodName = "newBuilder", builderClassName = "Builder", setterPrefix = "set")
public class Profile {
    private final String id, name, email, nickname, bio, country, role;
    private final byte[] picture;
    private final Avatar avatar;
    private final Gender gender;
    /**
     * Only shared is non-final, so it alone gets a Lombok setter and can change after build().
     */
    private boolean shared;

    public enum Gender {MALE, FEMALE, UNKNOWN}
}
