/*
 * Spring Data repository whose queries are derived from method names.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface AuthTokenStore extends CrudRepository<AuthToken, Long> {

    /**
     * Returns null when no row matches and throws when several do.
     */
    AuthToken findByTokenAndOperation(String key, Operation password);

    AuthToken findByToken(String key);

    List<AuthToken> findAllTokensByEmailAndOperation(String email, Operation verification);
}
