/*
 * isContains returns true only for BOUNDLESS_NETWORKS (100) and false for every other int.
 */
package com.bradania.wifiscan.Model;

public class Clients {

    public static final int BOUNDLESS_NETWORKS = 100;

    public static boolean isContains(int id) {
        switch (id) {
            case BOUNDLESS_NETWORKS:
                return true;
        }

        return false;
    }
}
