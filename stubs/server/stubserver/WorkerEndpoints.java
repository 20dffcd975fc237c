package stubserver;

/** Stub server endpoints for the SDK's background work (config, Wi-Fi care, logs, results). */
class WorkerEndpoints {

    static void register() {
    }
}
