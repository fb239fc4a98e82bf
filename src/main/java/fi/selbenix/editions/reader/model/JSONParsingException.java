package fi.selbenix.editions.reader.model;

/**
 * Thrown when a JSON dictionary lacks what a model object needs.
 */
public class JSONParsingException extends Exception {
	public JSONParsingException(String message) {
		super(message);
	}
}
