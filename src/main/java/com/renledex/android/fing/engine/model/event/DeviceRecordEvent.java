/*
 * One event type with two shapes, chosen by the constructor. The two-argument constructor marks a
 * removal, setting removed and reason and leaving every other field false or null. The long
 * constructor fills in the current state and leaves removed false and reason null. Readers should
 * test isRemoved() before relying on the state fields.
 */
package com.renledex.android.fing.engine.model.event;

import com.renledex.android.fing.engine.model.net.AddressScope;
import com.renledex.android.fing.engine.model.net.Endpoint;
import com.renledex.android.fing.engine.model.net.IpAddress;
import com.renledex.android.fing.engine.model.net.Node;
import com.renledex.android.fing.engine.model.net.Protocol;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A change to a device record of the account: either its removal, with the reason, or its current state.
 */
@Getter
public class DeviceRecordEvent extends Event {
    /**
     * The outer class has only Lombok getters, so these fields never change after construction,
     * because only the constructors assign them.
     */
    private boolean removed, wanted, regular, subscribed, available;
    private String reason, name, manufacturer, model;
    private IpAddress ipAddress, publicAddress;
    private AddressScope scope;
    private List<Service> services;
    private Node node;

    public DeviceRecordEvent(long timestamp, String reason) {
        super(timestamp);
        this.removed = true;
        this.reason = reason;
    }

    public DeviceRecordEvent(long timestamp, boolean wanted, IpAddress ipAddress, IpAddress publicAddress, String name,
                             String manufacturer, String model, AddressScope scope, boolean regular, boolean subscribed,
                             boolean available, List<Service> services, Node node) {
        super(timestamp);
        this.wanted = wanted;
        this.ipAddress = ipAddress;
        this.publicAddress = publicAddress;
        this.name = name;
        this.manufacturer = manufacturer;
        this.model = model;
        this.scope = scope;
        this.regular = regular;
        this.subscribed = subscribed;
        this.available = available;
        this.services = services;
        this.node = node;
    }

    /**
     * A service the device offers, or an open connection it keeps.
     */
    @Getter
    @Setter
    public static class Service {
        /**
         * Unlike the outer event, Service is mutable through Lombok setters and has only a default
         * constructor, so its fields stay zero, false or null until set.
         */
        private AddressScope scope;
        private int port, localPort;
        private Protocol protocol;
        private String name, product, version;
        private boolean connected;
        private IpAddress remoteAddress;
        private Endpoint remoteEndpoint;
    }
}
