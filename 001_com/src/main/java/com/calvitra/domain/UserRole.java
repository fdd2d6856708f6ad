/*
 * JPA entity for the users_roles table: one role held by one user. The role is stored by its enum
 * name, which the repositories' JPQL compares with string literals such as 'ADMIN'.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "users_roles")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserRole implements Serializable {

    /** toString is the Spring Security authority the session carries and the security rules name. */
    public enum Role {
        ADMIN("ROLE_ADMIN"),
        CLOUD_ADMIN("ROLE_CLOUD_ADMIN"),
        SHARE_COLLECTIONS("ROLE_SHARE_COLLECTIONS"),
        SYSTEM_ADMIN("ROLE_SYSTEM_ADMIN"),
        USER("ROLE_USER"),
        VT_INSIGHTS_USER("ROLE_VTINSIGHTS_USER");

        private final String authority;

        Role(String authority) {
            this.authority = authority;
        }

        @Override
        public String toString() {
            return authority;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "users_roles_id_seq")
    @SequenceGenerator(name = "users_roles_id_seq", sequenceName = "users_roles_id_seq", allocationSize = 0)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @Enumerated(EnumType.STRING)
    private Role role;
}
