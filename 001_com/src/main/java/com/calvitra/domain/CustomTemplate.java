/*
 * Maps a row of the custom_templates table to an account-scoped text template identified by a
 * string key. Lombok generates the accessors, the builder and the constructors.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Entity
@Table(name = "custom_templates")
@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
public class CustomTemplate {
    /**
     * The id is drawn from the database sequence accounts_id_seq, as named here.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "accounts_id_seq")
    @SequenceGenerator(name = "accounts_id_seq", sequenceName = "accounts_id_seq", allocationSize = 0)
    private Long id;
    private Long accountId;
    private String templateKey;
    private String template;
    /**
     * This field is not persisted and has no Lombok accessors, so it is read and written directly
     * as a public field; nothing here derives it from templateKey.
     */
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    public TemplateKeys templateType;

    public enum TemplateKeys {
        SCAN_EMAIL_RESULT,
        TEMP_SCAN_EMAIL_RESULT
    }
}
