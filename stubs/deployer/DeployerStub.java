/*
 * Stand-in for the jBPM deployer servlet that DeployProcessFolder uploads to; it is not that server.
 * Start: java stubs/deployer/DeployerStub.java PORT FOLDER
 * GET /jbpm-console/upload answers 200. POST keeps the multipart part "definition" as FOLDER/<name>.par,
 * where <name> is the name attribute of the root element of its processdefinition.xml.
 */
package deployer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DeployerStub {

	static final String PATH = "/jbpm-console/upload";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Deployer stand-in on http://localhost:" + args[0] + PATH);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		if (!exchange.getRequestURI().getPath().equals(PATH)) {
			answer(exchange, 404, "no such path: " + exchange.getRequestURI().getPath());
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (exchange.getRequestMethod().equals("GET")) {
			answer(exchange, 200, "deployer ready");
			return;
		}
		try {
			byte[] par = definitionPart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			List<String> entries = new ArrayList<String>();
			byte[] descriptor = null;
			try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(par))) {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					entries.add(entry.getName());
					byte[] content = zin.readAllBytes();
					if (entry.getName().equals("processdefinition.xml")) {
						descriptor = content;
					}
				}
			}
			if (entries.isEmpty()) {
				throw new IllegalArgumentException("the definition is not a zip");
			}
			if (descriptor == null) {
				throw new IllegalArgumentException("no processdefinition.xml in the archive");
			}
			String name = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(descriptor)).getDocumentElement().getAttribute("name");
			// A second upload with the same process name overwrites the earlier file here, whereas
			// jBPM deploys each upload of a definition as a new version.
			Files.write(new File(folder, name + ".par").toPath(), par);
			System.out.println("Deployed process " + name + ": " + entries);
			answer(exchange, 200, name);
		} catch (Exception e) {
			answer(exchange, 400, e.getMessage());
		}
	}

	/** The bytes of the part named "definition", between its headers and the next boundary. */
	private static byte[] definitionPart(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			throw new IllegalArgumentException("not multipart/form-data");
		}
		String delimiter = "--" + contentType.substring(at + "boundary=".length()).trim();
		// ISO-8859-1 maps each byte to one char, so the zip bytes survive the round trip
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (int start = text.indexOf(delimiter); start >= 0;) {
			int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
			int headersEnd = text.indexOf("\r\n\r\n", start);
			if (next < 0 || headersEnd < 0) {
				break;
			}
			if (text.substring(start, headersEnd).contains("name=\"definition\"")) {
				return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			}
			start = next + 2;
		}
		throw new IllegalArgumentException("no definition part");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
