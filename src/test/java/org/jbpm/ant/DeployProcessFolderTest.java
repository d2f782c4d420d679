/*
 * Tests the deploy build end to end. Before each test an HTTP server from DeployerStub starts on a
 * free port and saves uploaded archives into the deployed folder. Each test builds a process tree
 * under processes and writes deployer.properties with host, port, upload path and optionally
 * process_source. It then runs example/build.xml through Ant in a separate JVM and checks the exit
 * status, the console output and the files the server saved.
 */
package org.jbpm.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import deployer.DeployerStub;

/** Runs the example build in real Ant, in a JVM of its own, against the stand-in deployer. */
class DeployProcessFolderTest {

	/**
	 * JUnit gives each test a fresh directory, so deployed starts empty every time.
	 */
	@TempDir
	File dir;
	File processes;
	File deployed;
	HttpServer server;

	@BeforeEach
	void startDeployer() throws IOException {
		processes = new File(dir, "processes");
		deployed = new File(dir, "deployed");
		// Port 0 lets the system choose a free port, which the tests read back through
		// getAddress().getPort().
		server = DeployerStub.start(0, deployed);
	}

	@AfterEach
	void stopDeployer() {
		// A delay of 0 closes the server without waiting for open exchanges, freeing it before the
		// next test starts another.
		server.stop(0);
	}

	@Test
	void deploysEveryProcessFolderAsAFlatArchive() throws Exception {
		// Only the visible subfolders one and two should become archives; .hidden and the loose
		// plain.txt should yield none.
		write("one/x.jpdl.xml", "<process-definition name=\"one\"/>");
		write("one/notes.txt", "notes");
		write("one/x.svn-base", "svn");
		write("one/sub/inner.txt", "inner");
		write("two/processdefinition.xml", "<process-definition name=\"two\"/>");
		write(".hidden/processdefinition.xml", "<process-definition name=\"hidden\"/>");
		write("plain.txt", "plain");

		ant(settings(server.getAddress().getPort()) + "process_source=" + processes + "\n", 0);

		assertEquals(Arrays.asList("one.par", "two.par"), sorted(deployed.list()));
		// The .svn-base file and the nested sub folder must be left out of one.par, which leaves
		// two flat entries.
		assertEquals(Arrays.asList("notes.txt", "processdefinition.xml"), entries("one.par"));
		assertEquals(Arrays.asList("processdefinition.xml"), entries("two.par"));
		// The build renames the descriptor inside the source folder itself, not only inside the
		// archive.
		assertFalse(new File(processes, "one/x.jpdl.xml").exists());
		assertTrue(new File(processes, "one/processdefinition.xml").exists());
	}

	@Test
	void logsErrorPaths() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port that nothing listens on, so
		// the ping fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		write("two/processdefinition.xml", "<process-definition name=\"two\"/>");
		String out = ant(settings(closedPort) + "process_source=" + processes + "\n", 1);
		assertTrue(out.contains("could not be reached") && out.contains("ping fail"), out);

		int port = server.getAddress().getPort();
		// No process_source line here, so the build cannot find a source path.
		out = ant(settings(port), 1);
		assertTrue(out.contains("Ruta no encontrada en archivo propiedades."), out);

		// Pointing at two itself, whose only child is a file, gives no process folders, so nothing
		// is uploaded.
		out = ant(settings(port) + "process_source=" + new File(processes, "two") + "\n", 1);
		assertTrue(out.contains("No se obtuvieron resultados de el directorio"), out);
		assertEquals(0, deployed.list().length);

		// bad has no processdefinition.xml, so the server answers 400. The build still uploads two
		// and exits 1, reporting one of two failed.
		write("bad/readme.txt", "no descriptor");
		out = ant(settings(port) + "process_source=" + processes + "\n", 1);
		assertTrue(out.contains("Error: Server returned HTTP response code: 400")
				&& out.contains("No se desplegaron 1 de 2 procesos"), out);
		assertEquals(Arrays.asList("two.par"), sorted(deployed.list()));
	}

	private void write(String path, String content) throws IOException {
		File file = new File(processes, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	private static String settings(int port) {
		return "serverName=localhost\nserverPort=" + port + "\nserverDeployer=/jbpm-console/upload\n";
	}

	/**
	 * Overwrites deployer.properties on every call. It runs Java from the test's java.home and
	 * class path with example/build.xml resolved against the working directory. Errors are merged
	 * into the output, and the output is read fully before waitFor so a filled pipe cannot stall
	 * the child. The output also serves as the failure message.
	 */
	private String ant(String settings, int status) throws Exception {
		File props = new File(dir, "deployer.properties");
		Files.writeString(props.toPath(), settings);
		Process ant = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "org.apache.tools.ant.Main", "-f", "example/build.xml",
				"-Dprop_file=" + props).redirectErrorStream(true).start();
		String out = new String(ant.getInputStream().readAllBytes());
		assertEquals(status, ant.waitFor(), out);
		return out;
	}

	private List<String> entries(String par) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(new File(deployed, par))) {
			zip.stream().forEach(entry -> names.add(entry.getName()));
		}
		// Entry names are sorted because zip order is not part of what is checked.
		return sorted(names.toArray(new String[0]));
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		// A null comparator sorts by natural String order. Directory listings come in no set
		// order, so sorting makes the comparisons stable.
		list.sort(null);
		return list;
	}
}
