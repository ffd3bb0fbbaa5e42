/*
 * Answers the local HTTP server's requests by looking up handlers registered per HTTP method, each
 * under a regular expression for the request URI. serve picks the first matching route in
 * registration order. A missing handler becomes a 404, and a handler that returns null becomes a
 * 500. Connections run on a cached thread pool, so routes may be added while requests are being
 * served, and the shared table is guarded by its own lock.
 */
package com.evrovan.qudu.read.server;

import com.evrovan.qudu.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 实现一个简单的路由
 * 
 */
public class Router extends HttpServer {

    /**
     * Keyed by HTTP method name; each list keeps its routes in registration order.
     */
    final Hashtable<String, ArrayList<Route>> routes = new Hashtable<String, ArrayList<Route>>();

    public Router(String hostname, int port) {
        super(hostname, port);
        setAsyncRunner(new ThreadPoolRunner());
    }

    public Router(int port) {
        this(null, port);
    }

    @Override
    public final Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String url = session.getUri();
        RouteHandler handler = null;
        // The lock covers only the lookup, so a slow handler does not hold up route registration
        // or other lookups.
        synchronized (routes) {
            ArrayList<Route> items = routes.get(method.name());
            if (items != null) {
                for (Route route : items) {
                    Matcher matcher = route.pattern.matcher(url);
                    // matches() needs the whole URI to fit the pattern, so a route "/api" does not
                    // match "/api/list" while "/api/.*" does.
                    if (matcher.matches()) {
                        handler = route.handler;
                        break;
                    }
                }
            }
        }
        Response response = null;
        if (handler != null) {
            response = handler.handle(session);
            // A handler that returns null is reported to the client as an internal error.
            if (response == null) {
                Logger.e("local server 500, url = " + url);
                response = ResponseFactory.internalError();
            }
        } else {
            Logger.e("local server 404, url = " + url);
            response = ResponseFactory.notFound();
        }
        return response;
    }

    public void addGetRoute(String uri, RouteHandler handler) {
        addRoute(Method.GET, uri, handler);
    }

    public void addPostRoute(String uri, RouteHandler handler) {
        addRoute(Method.POST, uri, handler);
    }
    
    public void addRoute(Method method, String uri, RouteHandler handler) {
        Route route = new Route();
        // The uri is used as a regular expression, so characters such as . or ? in it act as regex
        // syntax.
        route.pattern = Pattern.compile("^" + uri);
        route.handler = handler;
        synchronized (routes) {
            ArrayList<Route> items = routes.get(method.name());
            if (items == null) {
                items = new ArrayList<Route>();
                routes.put(method.name(), items);
            }
            items.add(route);
        }
    }

    public interface RouteHandler {
        public Response handle(IHTTPSession session);
    }

    private static class Route {
        Pattern pattern;
        RouteHandler handler;
    }

    public static class ThreadPoolRunner implements AsyncRunner {
        private ExecutorService executor;

        private final List<ClientHandler> clients = Collections.synchronizedList(new ArrayList<ClientHandler>());

        private ThreadPoolRunner() {
            // A cached pool starts a thread for a connection when none is idle and reuses idle
            // threads.
            executor = Executors.newCachedThreadPool();
        }

        @Override
        public void closeAll() {
            // copy of the list for concurrency
            for (ClientHandler clientHandler : new ArrayList<ClientHandler>(this.clients)) {
                clientHandler.close();
            }
            // After shutdown the pool rejects new tasks, so exec cannot be used after closeAll.
            executor.shutdown();
        }

        @Override
        public void unregister(ClientHandler clientHandler) {
            this.clients.remove(clientHandler);
        }

        @Override
        public void exec(ClientHandler code) {
            // The client is recorded before it starts so that closeAll can reach it, and
            // unregister removes it again.
            this.clients.add(code);
            this.executor.execute(code);
        }
    }
}
