/*
 * Mutable bean describing a hint by type, body, heading, class and an int precedence; only the
 * implicit no-argument constructor exists, so values arrive through setters.
 */
package com.calvitra.domain;

public class Hint {
    private String hintType;
    private String hintBody;
    private String hintHeading;
    private String hintClass;
    /**
     * Defaults to 0 when never set; this class never compares or sorts by it.
     */
    private int precedence;

    public String getHintType() {
        return hintType;
    }

    public void setHintType(final String hintType) {
        this.hintType = hintType;
    }

    public String getHintBody() {
        return hintBody;
    }

    public void setHintBody(final String hintBody) {
        this.hintBody = hintBody;
    }

    public String getHintHeading() {
        return hintHeading;
    }

    public void setHintHeading(final String hintHeading) {
        this.hintHeading = hintHeading;
    }

    public String getHintClass() {
        return hintClass;
    }

    public void setHintClass(final String hintClass) {
        this.hintClass = hintClass;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(final int precedence) {
        this.precedence = precedence;
    }
}
