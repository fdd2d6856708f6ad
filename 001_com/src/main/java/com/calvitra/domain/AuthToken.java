/*
 * JPA entity for the auth_token table, recording a token string issued for an email address at a
 * given time and for a particular Operation. The operation is stored by its enum constant name, so
 * renaming a constant leaves existing rows unreadable. Lombok supplies the builder, the all-args
 * constructor and accessors for every field except id, and the explicit no-arg constructor serves
 * JPA loading.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents an authentication token persisted in the database
 *
 */
@Entity
@Table(name = "auth_token")
@Builder
@ToString(callSuper = true)
@AllArgsConstructor
public class AuthToken implements Serializable {

    /**
     * Filled from the auth_token_id_seq sequence when the entity is persisted; it has no getter or
     * setter, so it is set only by the persistence provider or the builder.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "auth_token_id_seq")
    @SequenceGenerator(name = "auth_token_id_seq", sequenceName = "auth_token_id_seq", allocationSize = 0)
    private Integer id;

    /**
     * email
     */
    @Email
    @NotNull
    @Getter @Setter
    private String email;

    /**
     * time stamp
     */
    @NotNull
    @Getter @Setter
    private Timestamp timeStamp;

    /**
     * token
     */
    @NotNull
    @Getter @Setter
    private String token;

    /**
     * operation the token was issued for
     */
    @Enumerated(EnumType.STRING)
    @Getter @Setter
    private Operation operation;

    /**
     * No-arg constructor
     */
    public AuthToken() {
        // A no-arg constructor is required by JPA
    }

}
