/*
 * Keeps an ordered list of Route entries that grows only through addRoute. Each Route pairs a
 * start and end time with an Action and a day-of-week bit set. Lombok builds the Route constructor
 * from its final fields only, so a new route's color is the empty string and its days field is 0,
 * meaning no day, until setActiveOn is called.
 */
package com.renledex.android.fing.engine.model.net;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * A network's schedule: time slots on chosen days of the week, each with an action.
 */
@Getter
public class Routes {
    private final List<Route> routes = new ArrayList<>();

    public void addRoute(Route route) {
        routes.add(route);
    }

    public enum ActionType {ACTION_INTERNET_PAUSE, ACTION_BLOCK}

    @Getter
    @AllArgsConstructor
    public static class Action {
        private final ActionType type;
        private final String value;
    }

    @Getter
    @RequiredArgsConstructor
    public static class Route {
        private final String id;
        private final int startHour, startMinute, endHour, endMinute;
        private final String label;
        private final Action action;
        private final boolean enabled;
        private final long lastModified;
        private String color = "";
        // bit d set = active on day d (1 to 7)
        @Getter(AccessLevel.NONE)
        private int days;

        /**
         * The shift binds tighter than &, so this tests days & (1 << day); Java masks an int shift
         * distance to 0–31.
         */
        public boolean isActiveOn(int day) {
            return (days & 1 << day) != 0;
        }

        public void setActiveOn(int day, boolean active) {
            // Example: from days 0, setActiveOn(6, true) gives 64. isActiveOn(6) then tests 64 &
            // 64 and is true, and isActiveOn(5) tests 64 & 32 and is false. Clearing a bit that is
            // already clear leaves days unchanged.
            days = active ? days | 1 << day : days & ~(1 << day);
        }
    }
}
