/*
 * Holds a shared Logger tagged DefaultDataSinkChecks, created with its flag set to false.
 */
package media.sample;

import logging.Logger;

public final class DataSinkChecks {

	public static final Logger CHECKS = new Logger("DefaultDataSinkChecks", false);

}
