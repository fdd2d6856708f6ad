/*
 * Supplies the session's user, either normally or bypassing any cache; implementations must be
 * serializable.
 */
package com.calvitra.domain;

import java.io.Serializable;

public interface SessionDetails extends Serializable {

    User getSessionUser();
    User getSessionUserWithoutCache();
}
