/*
 * One open port seen on an address, with its protocol. minRtt and maxRtt are boxed, so either may
 * be null.
 */
package api.client;

import com.renledex.android.fing.engine.model.net.IpAddress;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OpenPort {
    private final int port;
    private final String protocol;
    private final IpAddress address;
    private final Double minRtt, maxRtt;
}
