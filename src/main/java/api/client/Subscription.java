/*
 * Mutable subscription record with Lombok getters and setters. Its object fields stay null and its
 * flags false until they are set.
 */
package api.client;

import lombok.Getter;
import lombok.Setter;

import java.util.Date;

@Getter
@Setter
public class Subscription {
    private String id, productId, platform, orderId, token;
    private Status status;
    private Date expiryDate;
    private boolean renewing, trial;

    public enum Status {OK, SUSPENDED, REVOKED}
}
