package stubserver;

/** Stub server endpoints for the cloud API (api.netscan.example, sdkapi.netscan.example). */
class CloudEndpoints {

    static void register() {
    }
}
