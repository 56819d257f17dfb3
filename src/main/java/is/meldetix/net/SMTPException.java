/*
 * IOException for SMTP failures that carries the server's reply code and puts it before the
 * message; the code stays 0 without one, giving e.g. "0 Invalid response".
 */
package is.meldetix.net;

import java.io.IOException;

public final class SMTPException extends IOException {
    private int code;

    public SMTPException(String s) {
        super(s);
    }

    public SMTPException(int code, String s) {
        super(s);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return code + " " + super.getMessage();
    }
}
