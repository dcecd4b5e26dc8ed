package com.fenlerel.msdict.activation;

/**
 * Told how a licence server check by ActivationThread ended. Both calls come on that thread.
 */
public interface ActivationListener {
	/**
	 * The server answered; result is its digit, 0 for an accepted key.
	 */
	void onResult(int result);

	/**
	 * The server could not be asked or gave no answer.
	 */
	void onError(Throwable t);
}
