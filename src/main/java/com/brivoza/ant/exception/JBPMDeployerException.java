/*
 * Checked exception for deployment failures, keeping its message for getError.
 */
package com.brivoza.ant.exception;

public class JBPMDeployerException extends Exception {

	private String error;
	private static final long serialVersionUID = 1L;
	
	public JBPMDeployerException() {
		super();
	}

	public JBPMDeployerException(String errorMessage) {
		super(errorMessage);
		error = errorMessage;
	}
	
	/**
	 * Prefixes the stored message; with the no-argument constructor, null follows the prefix.
	 */
	public String getError(){
		StringBuilder sb = new StringBuilder();
		sb.append("JJBPMDeployerException: ");
		sb.append(error);
		return sb.toString();
	} 
}
