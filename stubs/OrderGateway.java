import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's WAP billing gateway (/bizcontrol/OrderSingleGame),
 * on 127.0.0.1. It answers every order unpaid: the user has too few points
 * (status 1182). Only a test's own call of answerPaid makes it charge the order
 * (status 1300); main never does.
 */
public class OrderGateway implements HttpHandler {

    private static boolean paid;
    private final HttpServer server;

    public OrderGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", this);
        server.start();
    }

    /** The base that OrderClient puts its parameters after (the Order-URL attribute). */
    public String orderUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bizcontrol/OrderSingleGame?";
    }

    public static void answerPaid(boolean yes) {
        paid = yes;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = (paid ? "hRet=0&status=1300" : "hRet=1&status=1182").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        OrderGateway gateway = new OrderGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8172);
        System.out.println("Order gateway stand-in at " + gateway.orderUrl());
    }
}
