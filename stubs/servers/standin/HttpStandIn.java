// Base of the two internet server stand-ins: an HTTP server on port 80 of one address, keeping the requests it was sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class HttpStandIn {
	private final String address;
	final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer http;

	HttpStandIn(String address) {
		this.address = address;
	}

	public List<String> getRequests() {
		return requests;
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	abstract void handle(HttpExchange ex) throws IOException;
}
