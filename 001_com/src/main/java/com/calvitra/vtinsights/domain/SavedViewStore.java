/*
 * Spring Data derives both queries from the method names: a user's views sorted by id, and one
 * view looked up by name.
 */
package com.calvitra.vtinsights.domain;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface SavedViewStore extends CrudRepository<SavedView, Long>
{
    List<SavedView> findByUserIdOrderById(Long userId);
    SavedView findByViewName(String viewName);
}
