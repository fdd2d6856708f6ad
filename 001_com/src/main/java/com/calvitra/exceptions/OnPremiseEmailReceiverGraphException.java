/*
 * Checked exception that can wrap a cause, carry a message, or both; the cause-only form takes the
 * cause's toString as its message.
 */
package com.calvitra.exceptions;

public class OnPremiseEmailReceiverGraphException extends Exception {
    public OnPremiseEmailReceiverGraphException(Exception exception) { super(exception);}

    public OnPremiseEmailReceiverGraphException(String string){
        super(string);
    }

    public OnPremiseEmailReceiverGraphException(String string, Exception ex){super(string, ex);}

}
