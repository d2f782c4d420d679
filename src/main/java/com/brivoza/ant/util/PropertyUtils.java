package com.brivoza.ant.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * <p><b>Title:</b><br>
 * PropertyUtils</p>
 * <b>Description:</b><br>
 *  clase utilitaria que lee el archivo de propiedades, a partir del cual obtiene el valor
 *  de los parametros del cual se hara el despligue de los procesos jBPM
 */
public class PropertyUtils {
	private static PropertyUtils _instance;

	private PropertyUtils() {
		readPropFile();
	}

	private static String configFileName = "properties.properties";

	private Properties propiedades = new Properties();

	/**
	 * @param propPath ruta del archivo de propiedades, usada solo en la primera llamada
	 */
	public static PropertyUtils getInstance(String propPath) {
		// Only the first call reads a file. Later calls ignore propPath and return the same
		// instance, so every caller sees the properties of the first path given.
		if (_instance == null) {
			configFileName = propPath;
			_instance = new PropertyUtils();
		}

		return _instance;
	}

	private void readPropFile() {
		InputStream misPropiedades = null;
		try {
			misPropiedades = new FileInputStream(configFileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			throw new IllegalArgumentException("Archivo de propiedades no encontrado: " + configFileName, e1);
		}
		try (InputStream in = misPropiedades) {
			propiedades.load(in);
		} catch (IOException e) {
			System.err
					.println("exception while load properties " + e.getMessage());
			e.printStackTrace();
		}
	}

	public Properties getProperties() throws Exception {
		return propiedades;
	}

	public String getProperty(String nombreValor) throws Exception {
		String valor = null;
		try {
			// A missing key yields null rather than an exception, so callers must test for null.
			if (propiedades.containsKey(nombreValor)) {
				valor = propiedades.getProperty(nombreValor);
			}
		} catch (Exception e) {
			throw new Exception("Error al leer archivo de propiedades", e);
		}
		return valor;
	}
}
