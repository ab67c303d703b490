/*
 * Carries a numeric requester error code and resolves its text lazily: getMessage returns the
 * stored message when one was given, otherwise it asks the native MGReqGetErrorText for the code's
 * text, in detailed form after setDetailed(true). Each lookup is traced through
 * MgrequestCofigFactory.printToLog.
 */
package com.torrazo.api;

public class Mgexception extends Exception {
	private static final long serialVersionUID = 1L;
    private int _code;
    private boolean _detailed = false;
    private String _message = null;
    private Throwable cause;

    private native String MGReqGetErrorText(int error, boolean detailed, String buff);

    protected Mgexception(int code) {
        super("");
        _code = code;
    }

    protected Mgexception(int code, String message) {
        super("");
        _code = code;
        _message = message;
    }

    /**
     * Wraps another throwable. _code keeps its default of 0, but because _message is set,
     * getMessage never reaches the native lookup.
     */
    Mgexception(Throwable cause, String message) {
		super(message, cause);
		_message = message;
	}

    public void setDetailed(boolean detailed) {
        _detailed = detailed;
    }

    public String getMessage() {

        MgrequestCofigFactory.printToLog("Start getMessage");
        if (_message == null) {
            String ret = "Requester not initialized";
            // buffer passed to the native error text lookup
            String result = new String ("                                                                                                                                    " );
            // A code of -99999 skips the native call, so the caller gets the fixed default text
            // instead.
            if (_code != -99999)
                ret = MGReqGetErrorText(_code, _detailed, result);

            MgrequestCofigFactory.printToLog("Detailed Message is: " + ret);
            MgrequestCofigFactory.printToLog("End getMessage");
            return ret;

        } else {
            MgrequestCofigFactory.printToLog("Detailed Message is: " + _message);
            MgrequestCofigFactory.printToLog("End getMessage");
            return _message;
        }

    }

    public int get_code() {
        return _code;
    }


}
