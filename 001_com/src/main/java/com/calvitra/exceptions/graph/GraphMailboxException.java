/*
 * Checked exception whose supportLink and code fields can be filled at construction and stay
 * changeable afterwards through their setters; for example, the three-argument constructor sets
 * the message, the link and the code in that order.
 */
package com.calvitra.exceptions.graph;

/**
 * Mailbox error that may carry a support link and an error code.
 */
public class GraphMailboxException extends Exception {

    /**
     * Null unless a two- or three-argument constructor or setSupportLink supplies a value.
     */
    private String supportLink;
    /**
     * Starts non-null, so getCode returns null only after an explicit setCode(null).
     */
    private String code = "";

    public GraphMailboxException() {
        super("");
    }

    public GraphMailboxException(final String message) {
        super(message);
    }

    public GraphMailboxException(final String message, final String link) {
        super(message);
        setSupportLink(link);
    }

    public GraphMailboxException(final String message, final String link, final String code) {
        super(message);
        setSupportLink(link);
        setCode(code);
    }

    public String getSupportLink() {
        return supportLink;
    }

    public void setSupportLink(final String supportLink) {
        this.supportLink = supportLink;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }
}
