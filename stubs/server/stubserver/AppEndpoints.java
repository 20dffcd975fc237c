package stubserver;

/** Stub server endpoints for the app's Users.svc API and web pages (api.vendor.example, service.example, web.vendor.example). */
class AppEndpoints {

    static void register() {
    }
}
