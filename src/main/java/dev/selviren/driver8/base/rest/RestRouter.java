/*
 * Lazily created single router holding routes in registration order; RestHandler asks it for the
 * first route whose pattern matches a whole request path.
 */
package dev.selviren.driver8.base.rest;

import java.util.ArrayList;

import org.tinylog.Logger;

public class RestRouter {

    private static RestRouter instance;

    public static RestRouter getInstance() {
        if (instance == null) {
            instance = new RestRouter();
        }
        return instance;
    }

    private final ArrayList<RestRoute> routes = new ArrayList<>();

    /**
     * Instantiates the class through its no-argument constructor before casting, so a class not
     * implementing RestRequestHandler is still constructed, then logged and skipped; returns this
     * for chaining.
     */
    public RestRouter registerHandler(Class restRequestHandlerClass) {
        try {
            registerRoute((RestRequestHandler) restRequestHandlerClass.newInstance());
        } catch (ClassCastException e) {
            Logger.error("Tried to register the class {} that does not implement the interface RestRequestHandler => ignoring", restRequestHandlerClass.getSimpleName());
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void registerRoute(RestRequestHandler restRequestHandler) {
        routes.add(new RestRoute(restRequestHandler));
    }

    public RestRequestHandler targetFor(String path) {
        // matches() requires the whole path to fit: a pattern /session/[^/]+/url accepts
        // /session/abc/url but not /session/abc/url/extra, and when several patterns match, the
        // earliest registered wins.
        RestRoute matchingRestRoute = routes.stream()
                .filter(restRoute -> restRoute.getPattern().matcher(path).matches())
                .findFirst()
                .orElse(null);
        if (matchingRestRoute != null) {
            return matchingRestRoute.getMethodHandler();
        } else {
            return null;
        }
    }

    public void printRoutes() {
        Logger.info("Rest routes registered:");
        routes.forEach(restRoute -> {
            Logger.info("\ud83d\ude8c {} \u27a1 {}", restRoute.getPattern(), restRoute.getMethodHandler().getClass().getSimpleName());
        });
    }
}
