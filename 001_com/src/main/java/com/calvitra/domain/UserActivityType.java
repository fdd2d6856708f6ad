/*
 * Lists activity event kinds, each with a fixed numeric id.
 */
package com.calvitra.domain;

public enum UserActivityType {

	FAILED_LOGIN(1),
	LOGIN(2),
	ANONYMIZED(3),
	USER_REGISTRATION(4),
	DELETE_USER(5),
	EMAIL_USER_REGISTRATION(6),
	MOVE_TEAM(7);

	private int id;

	private UserActivityType(int id) {
		this.id = id;
	}

	/**
	 * Null gives null. Otherwise the values are searched for a matching id, and an unknown id
	 * throws IllegalArgumentException.
	 */
	public static UserActivityType getType(Integer id) {
		if (id == null) {
			return null;
		}
		for (UserActivityType activityType : UserActivityType.values()) {
			if (id.equals(activityType.getId())) {
				return activityType;
			}
		}
		throw new IllegalArgumentException("No matching type for id " + id);
	}

	public int getId() {
		return id;
	}
}
