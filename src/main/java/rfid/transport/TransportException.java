/*
 * Failure of a transport call that carries only a message; getErrorMessage returns it through
 * getMessage.
 */
package rfid.transport;

import pelbero.reader.OpResult;

public class TransportException extends OpResult {

    public TransportException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
