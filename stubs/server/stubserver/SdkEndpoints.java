package stubserver;

/** Stub server endpoints for the SDK's servers (telemetry, results, speed test, config, Wi-Fi care, logs). */
class SdkEndpoints {

    static void register() {
    }
}
