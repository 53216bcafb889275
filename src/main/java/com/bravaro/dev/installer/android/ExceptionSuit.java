package com.bravaro.dev.installer.android;

/**
 *Exception handling
 *
 */

public class ExceptionSuit {

	
	
	/**Unchecked exception for this infrastructure  
	 * */
	public final static class ZMRuntimeException extends RuntimeException {

		public ZMRuntimeException(String message){
			super(message);
		}

		public ZMRuntimeException(String message,Exception e){
			super(message,e);
		}

	}
	
	/**Checked Exception for this infrastructure. This is different from
	 *a general installer exception.
	 * */
	public final static class ZMInstallerException extends Exception {

		public ZMInstallerException(String message){
			super(message);
		}

		public ZMInstallerException(String message,Exception e){
			super(message,e);
		}

	}
  
}
