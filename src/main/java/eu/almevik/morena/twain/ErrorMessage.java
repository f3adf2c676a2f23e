package eu.almevik.morena.twain;

/**
 * An error line of the surrogate: <code>ERR;&lt;code&gt;;&lt;message&gt;</code>.
 */
public class ErrorMessage {

	int errorCode;
	String errorMessage;

	/**
	 * @param line the surrogate's line
	 */
	public ErrorMessage(String line) {
		// The limit of 3 keeps semicolons in the message: "ERR;5;a;b" gives 5 and "a;b". A missing
		// or non-numeric code throws.
		String[] fields = line.split(";", 3);
		errorCode = Integer.parseInt(fields[1].trim());
		errorMessage = fields.length > 2 ? fields[2] : "";
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorCode + ": " + errorMessage;
	}
}
