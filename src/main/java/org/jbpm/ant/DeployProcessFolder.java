/*
 * Ant task that zips each non-hidden subfolder of a source folder into an in-memory archive and
 * uploads each archive to a server as a multipart form request. execute first calls pingServer,
 * which loads serverName, serverPort and serverDeployer from the properties file named by the Ant
 * property "prop_file". deployProcessWithServlet then reuses those fields, so the ping must run
 * before any upload. Zipping renames each .jpdl.xml descriptor on disk to processdefinition.xml,
 * using the separator taken from the Ant property "fs".
 */
package org.jbpm.ant;

import com.brivoza.ant.exception.JBPMDeployerException;
import com.brivoza.ant.util.PropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

public class DeployProcessFolder extends MatchingTask {

	/**
	 * Marks the part edges in the request body and is declared in the Content-Type header, so both
	 * uses must share this value.
	 */
	private static final String boundary = "AaB03x";

	/**
	 * These three fields are overwritten by pingServer from the properties, replacing any values
	 * given through the setters.
	 */
	String serverName = "";
	String serverPort = "";
	String serverDeployer = "";
	String debug = null;
	File process = null;
	/**
	 * Filled by addFileset, but execute only prints it; the folder that gets zipped comes from
	 * process_source.
	 */
	List fileSets = new ArrayList();
	private final String EXTEN_JPDL = ".jpdl.xml";
	private final String exclude_extensions = "svn-base";
	private final String BASE_PROC_NAME = "processdefinition.xml";
	/**
	 * Set in execute from the Ant property "fs" before zipping starts; addDirectory uses it to
	 * build the renamed descriptor path.
	 */
	private String separator_ = null;

	/**
	 * Execute
	 * 
	 * @throws BuildException
	 */
	public void execute() throws BuildException {
		try {
			System.err.println("Filesets: " + fileSets);

			if (pingServer()) {
				PropertyUtils prop = null;
				separator_ = getProject().getProperty("fs");
				List<ByteArrayOutputStream> pars = null;
				// Once the singleton exists, the path argument is ignored, so the file loaded by
				// pingServer is reused here.
				prop = PropertyUtils.getInstance(getProject().getProperty("prop_file"));
				System.err.println("Filename: "+ prop.getProperty("process_source"));
				// getProperty returns null for a missing key, so an absent process_source stops
				// the task here.
				if (prop.getProperty("process_source") == null) {
					throw new JBPMDeployerException("Ruta no encontrada en archivo propiedades.");
				} else {
					File file = new File(prop.getProperty("process_source"));
					// Files lying directly in process_source are not packed; only its subfolders
					// are. No subfolders, or a path that is not a directory, gives an empty list
					// and the error below.
					pars = getChildrenFilesOrFolders(file);
					if (pars != null && pars.size() > 0) {
						System.err.println("size: " + pars.size());
						// Each subfolder becomes one archive; a failed upload is logged, the
						// remaining archives are still sent, and then the build fails.
						int failed = 0;
						for (ByteArrayOutputStream b : pars) {
							try {
								this.deployProcessWithServlet(this.serverName,
										this.serverPort, this.serverDeployer,
										b.toByteArray());
							} catch (Exception e) {
								this.log("Error: " + e.getMessage());
								failed++;
							}
						}
						// With three archives of which one fails, the message reads "No se
						// desplegaron 1 de 3 procesos".
						if (failed > 0) {
							throw new JBPMDeployerException("No se desplegaron " + failed + " de " + pars.size() + " procesos");
						}
					} else {
						throw new JBPMDeployerException("No se obtuvieron resultados de el directorio");
					}
				}
			} else {
				throw new JBPMDeployerException("ping fail");
			}

		} catch (JBPMDeployerException ex) {
			log(ex.getMessage());
			throw new BuildException(ex.getMessage(), ex);
		} catch (Exception e) {
			log(e.getMessage());
			e.printStackTrace();
			throw new BuildException(e);
		}

	}

	public void addFileset(FileSet fileSet) {
		fileSets.add(fileSet);
	}

	/**
	 * Sends one form part named "definition" with the zip bytes as its file, then reads the whole
	 * response and drops it. For http URLs, an error status makes getInputStream throw an
	 * IOException, which execute counts as a failed upload.
	 */
	private void deployProcessWithServlet(String serverName, String serverPort,
			String serverDeployer, byte[] parBytes) throws Exception {

		URL url = new URL("http://" + serverName + ":" + serverPort
				+ serverDeployer);

		// Make request
		URLConnection urlConnection = url.openConnection();

		// Write the uploaded file to the request body

		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		DataOutputStream dataOutputStream = new DataOutputStream(urlConnection
				.getOutputStream());

		dataOutputStream.writeBytes("--" + boundary + "\r\n");
		dataOutputStream
				.writeBytes("Content-Disposition: form-data; name=\"definition\"; filename=\"dummy.par\"\r\n");
		dataOutputStream
				.writeBytes("Content-Type: application/x-zip-compressed\r\n\r\n");
		dataOutputStream.write(parBytes);
		// The closing boundary has a trailing "--", which ends the multipart body.
		dataOutputStream.writeBytes("\r\n--" + boundary + "--\r\n");
		dataOutputStream.flush();
		// The body must be complete and closed before getInputStream sends the request and waits
		// for the reply.
		dataOutputStream.close();

		// Get the servlet's response
		InputStream inputStream = urlConnection.getInputStream();
		StringBuffer result = new StringBuffer();
		int c;
		while ((c = inputStream.read()) != -1)
			result.append((char) c);
		inputStream.close();
	}

	/**
	 * Returns true once the deployer URL has answered and its response has been read to the end.
	 * ConnectException means nothing accepted the connection; any other failure is logged and also
	 * gives false.
	 */
	public boolean pingServer() {

		URL url = null;
		PropertyUtils prop = null;
		try {
			prop = PropertyUtils.getInstance(getProject().getProperty("prop_file"));
			this.serverName = prop.getProperty("serverName");
			this.serverPort = prop.getProperty("serverPort");
			this.serverDeployer = prop.getProperty("serverDeployer");
			url = new URL("http://" + this.serverName + ":" + this.serverPort
					+ this.serverDeployer);

			// Make request
			URLConnection urlConnection = url.openConnection();

			urlConnection.setDoOutput(true);

			// Get the servlet's response
			InputStream inputStream = urlConnection.getInputStream();
			StringBuffer result = new StringBuffer();
			int c;
			while ((c = inputStream.read()) != -1)
				result.append((char) c);
			inputStream.close();
			return true;
		} catch (ConnectException e) {
			this.log("The server (" + url + ") could not be reached.");
			return false;
		} catch (Exception e) {
			this.log("An unexpected exception happened while testing the server ("
					+ url + ") connection.");
			this.log(e.getMessage());
			return false;
		}
	}

	/**
	 * listFiles returns null when the path is not a readable directory, which yields an empty
	 * list. Each archive gets its own fresh byte stream.
	 */
	public List getChildrenFilesOrFolders(File father) throws IOException {

		File[] archivos = father.listFiles();
		List archivos_ = new ArrayList();
		if (archivos == null) {
			return archivos_;
		}
		ZipOutputStream zout = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		for (File f : archivos) {
			if (f.isDirectory() && !f.getName().startsWith(".")) {
				System.err.println("Folder: " + f.getName());
				byteArrayOutputStream = new ByteArrayOutputStream();
				zout = new ZipOutputStream(byteArrayOutputStream);
				addDirectory(zout, f);
				zout.flush();
				// Closing finishes the zip structure; without this step the stored bytes would not
				// form a complete archive.
				zout.close();
				archivos_.add(byteArrayOutputStream);
				zout = null;
			}

		}
		return archivos_;
	}

	/**
	 * Agrega los archivos de un directorio al zipOuputStream; los
	 * subdirectorios se ignoran
	 * 
	 * @param zout
	 *            El ZipOutputStream al que se agregara los archivos
	 * @param fileSource
	 *            El directorio que se agregara
	 */
	private void addDirectory(ZipOutputStream zout, File fileSource) throws IOException {
		// Only files directly in this folder are packed; nested folders are skipped below.
		File[] files = fileSource.listFiles();
		File file = null;

		System.err.println("Adding directory " + fileSource.getName());

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				System.err.println("Ignorando folder " + files[i].getName());
				continue;
			} else if (files[i].getName().endsWith(exclude_extensions)) {
				continue;
			}
			try {

				// el descriptor .jpdl.xml se renombra a processdefinition.xml
				// antes de agregarlo al zip
				if (files[i].getName().endsWith(EXTEN_JPDL)) {
					file = new File(files[i].getParent() + separator_
							+ BASE_PROC_NAME);
					if (files[i].renameTo(file)) {
						files[i] = file;
					}

				}

				System.err.println("Adding file " + files[i].getName());

				byte[] buffer = new byte[1024];
				try (FileInputStream fin = new FileInputStream(files[i])) {
					zout
							.putNextEntry(new ZipEntry(files[i].getName()));
					int length;
					while ((length = fin.read(buffer)) > 0) {
						zout.write(buffer, 0, length);
					}
					zout.closeEntry();
				}
			} catch (IOException ioe) {
				// The error is printed and passed on, so no incomplete archive is deployed.
				System.err.println("IOException :" + ioe);
				throw ioe;
			}
		}

	}

	/**
	 * debug and process are only stored and returned; execute does not use them.
	 */
	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	public File getProcess() {
		return process;
	}

	public void setProcess(File process) {
		this.process = process;
	}

	public List getFileSets() {
		return fileSets;
	}

	public void setFileSets(List fileSets) {
		this.fileSets = fileSets;
	}

	/**
	 * These values are replaced by pingServer before any upload happens.
	 */
	public void setServerDeployer(String serverDeployer) {
		this.serverDeployer = serverDeployer;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

}
