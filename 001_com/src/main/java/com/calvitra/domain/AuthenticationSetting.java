/*
 * JPA entity for the authentication_settings table, keyed by a sequence id and linked to an
 * account through accountid. authtype is a plain string column and samlconfig is stored as raw
 * bytes. The fields marked Transient are never read from or written to the database.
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
import jakarta.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "authentication_settings")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AuthenticationSetting {


    /**
     * toString returns the lowercase label ("basic", "saml"), while name() still returns the
     * constant name, so the two differ for every constant.
     */
    public enum Scheme{
        USERNAME_PASSWORD("basic"),
        SAML("saml");

        private String name;

        private Scheme(String name) {
            this.name = name;
        }

        public String toString(){
            return name;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "authentication_settings_id_seq")
    @SequenceGenerator(name = "authentication_settings_id_seq", sequenceName = "authentication_settings_id_seq", allocationSize = 0)
    @Getter @Setter
    private Long id;

    @Getter @Setter
    private Long accountid;

    @Getter @Setter
    private String authtype;

    @Getter @Setter
    private byte[] samlconfig;

    /**
     * These four fields have no columns, so they are null on every loaded entity until code sets
     * them, and values set on them are lost when the entity is saved and reloaded.
     */
    @Transient
    @Enumerated(EnumType.STRING)
    @Getter @Setter
    private Scheme scheme;

    @Transient
    @Getter @Setter
    private String idpID;

    @Transient
    @Getter @Setter
    private String idpURL;

    @Transient
    @Getter @Setter
    private String certificate;

}
