// Stand-in for the two servers CellTracker asks, which can't be had here: the cell-location
// server (/glm/mmap, answered from stubs/cells.csv) and the IP-echo server (/ip.php). stubs/hosts
// points their names at this machine, and this listens on its port 80, as the app's URLs name none.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class StandInServer {
	private static HttpServer server = null;

	/** Starts the server once; a server already on the port is left to answer. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			} catch (BindException alreadyServed) {
				return;
			}
			server.createContext("/glm/mmap", StandInServer::locateCell);
			server.createContext("/ip.php", StandInServer::echoAddress);
			server.start();
		}
	}

	// Reads the request as CellTracker.queryMmap writes it and answers as it reads the reply
	private static void locateCell(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		short protocolId = in.readShort();
		in.readLong();
		for (int i = 0; i < 4; i++) {
			in.readUTF();
		}
		byte clientVersion = in.readByte();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readUTF();
		int cellId = in.readInt();
		int areaCode = in.readInt();
		int networkCode = in.readInt();
		int countryCode = in.readInt();
		String cellKey = countryCode + "," + networkCode + "," + areaCode + "," + cellId + ",";
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		out.writeShort(protocolId);
		out.writeByte(clientVersion);
		String[] cell = null;
		for (String line : Files.readAllLines(Paths.get("stubs/cells.csv"))) {
			if (line.startsWith(cellKey)) {
				cell = line.split(",");
			}
		}
		if (cell == null) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
			out.writeInt(Integer.parseInt(cell[4]));
			out.writeInt(Integer.parseInt(cell[5]));
			out.writeInt(Integer.parseInt(cell[6]));
			out.writeInt(0);
			out.writeUTF("");
		}
		send(exchange, reply.toByteArray());
	}

	private static void echoAddress(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		send(exchange, address.getBytes(StandardCharsets.UTF_8));
	}

	// A fixed length, so the reply carries its Content-Length
	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
