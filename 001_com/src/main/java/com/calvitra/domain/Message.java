/*
 * Holds one notification shown on a form: bold lead text, normal detail text, a type whose string
 * form is a CSS alert class, a display duration, and extra fields for full text, a list and a
 * support link. Instances are filled through the builder, the all-arguments constructor or the
 * chainable setters, and each setter returns the same instance. merge copies non-null getter
 * values from one object onto another by reflection. equals and hashCode compare only the
 * duration, both texts and the type.
 */
package com.calvitra.domain;

import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * We use this class for storing messages that we are going to display on the
 * forms
 */
@Builder
@AllArgsConstructor
@ToString
public class Message {

    private static final Logger LOGGER = LoggerFactory.getLogger(Message.class);

    @Setter
    @Getter
    private Integer durationMillis;
    @Setter
    @Getter
    private String strong;
    @Setter
    @Getter
    private String normal;
    @Setter
    @Getter
    private Type type;
    @Setter
    @Getter
    private String fullMessage;
    @Setter
    @Getter
    private List<String> optionalList;
    @Setter
    @Getter
    @Builder.Default
    private String supportLink = "";  

    /**
     * Each constant's toString returns its CSS class, so SUCCESS prints as "alert-success"
     * wherever the type is written out directly.
     */
    public enum Type {
        SUCCESS("alert-success"),
        INFO("alert-info"),
        WARNING("alert-warning"),
        DANGER("alert-danger");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Value constant used as the default value of durationMillis parameter, on which
     * the Message is displayed indefinitely, until the user interacts
     */
    public static final int PERPETUAL = -1;

    /**
     * Only this constructor sets the duration to PERPETUAL; a builder call that never sets
     * durationMillis passes null instead.
     */
    public Message() {
        this.durationMillis = PERPETUAL;
        this.supportLink = "";
    }

    /**
     * Sets the duration time after which the message will automatically disappear.
     *
     * @param durationMillis Duration time in milliseconds
     * @return Self
     */
    public Message setDurationMillis(Integer durationMillis) {
        this.durationMillis = durationMillis;
        return this;
    }

    /**
     * Sets the well-known message text.
     *
     * @param wellKnown Well-known message text.
     * @return Self
     */
    public Message setStrong(String wellKnown) {
        this.strong = wellKnown;
        return this;
    }

    /**
     * Sets the more detailed information about the message.
     *
     * @param otherInformation Other information text
     * @return Self
     */
    public Message setNormal(String otherInformation) {
        this.normal = otherInformation;
        return this;
    }

    /**
     * Sets the message type, which will define its styling (alert-success,
     * alert-info etc.)
     *
     * @param type Type of the message
     * @return Self
     */
    public Message setType(Type type) {
        this.type = type;
        return this;
    }

    /**
     * Sets the Full Message
     *
     * @param fullMessage Full message text
     * @return Self
     */
    public Message setFullMessage(String fullMessage) {
        this.fullMessage = fullMessage;
        return this;
    }

	/**
	 * Pairs each public getX declared on obj's class with a public setX that takes the getter's
	 * return type, for example getStrong with setStrong(String), and copies update's value onto
	 * obj. A null value is skipped, so merge can fill or overwrite fields but never clear them. It
	 * returns at once when update's class is neither obj's class nor a subclass of it. A getter
	 * with no matching setter, or a failing call, is logged and the loop goes on. Nothing is read
	 * from or written to the instance merge is called on.
	 */
	public void merge(Object obj, Object update) {

		if (!obj.getClass().isAssignableFrom(update.getClass())) {
			return;
		}

		Method[] methods = obj.getClass().getMethods();

		for (Method fromMethod : methods) {
			// The declaring-class test leaves out inherited getters such as getClass.
			if (fromMethod.getDeclaringClass().equals(obj.getClass()) && fromMethod.getName().startsWith("get")) {

				String fromName = fromMethod.getName();
				String toName = fromName.replace("get", "set");

				try {
					Method toMetod = obj.getClass().getMethod(toName, fromMethod.getReturnType());
					Object value = fromMethod.invoke(update, (Object[]) null);
					if (value != null) {
						toMetod.invoke(obj, value);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Only duration, normal text, strong text and type feed hashCode and equals, so messages that
	 * differ just in fullMessage, optionalList or supportLink are equal; both methods must keep
	 * the same field set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((durationMillis == null) ? 0 : durationMillis.hashCode());
		result = prime * result + ((normal == null) ? 0 : normal.hashCode());
		result = prime * result + ((strong == null) ? 0 : strong.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		if (durationMillis == null) {
			if (other.durationMillis != null)
				return false;
		} else if (!durationMillis.equals(other.durationMillis))
			return false;
		if (normal == null) {
			if (other.normal != null)
				return false;
		} else if (!normal.equals(other.normal))
			return false;
		if (strong == null) {
			if (other.strong != null)
				return false;
		} else if (!strong.equals(other.strong))
			return false;
		return type == other.type;
	}
}
