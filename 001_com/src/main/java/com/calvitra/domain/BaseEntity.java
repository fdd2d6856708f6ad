/*
 * Mapped superclass with no fields, so subclasses inherit no columns from it.
 */
package com.calvitra.domain;

import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public class BaseEntity {
}
