package GarleRio;

/** Exception if service is unavailable */
public class ServiceUnavailableException extends Exception {
	/**
	 * Thrown when a remote service cannot be reached.
	 */
	public ServiceUnavailableException() {super();}

	public ServiceUnavailableException(String s) {
		super(s);
	}
}
