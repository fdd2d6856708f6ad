/*
 * Maps model object type names to the Spring Data repositories that store them. On first use it
 * walks every repository in the application context and keeps those whose domain class carries a
 * DunesName annotation and implements ModelAware, and whose repository is a VcoCustomRepository,
 * keyed by the annotation value. Lookups by name and the list of all such repositories both read
 * that one cached map.
 */
package com.vmware.o11n.service.repository.support;

import ch.dunes.model.IModelObject;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.repository.support.Repositories;
import org.springframework.stereotype.Component;

/**
 * The repository of each model object type: the repositories whose entity carries a DunesName
 * and converts to a model object.
 */
@Component
public class VcoRepositoryRegistry implements ApplicationContextAware {
    private ApplicationContext applicationContext;
    /**
     * Stays null until the first lookup builds it; afterwards it is an unmodifiable map.
     */
    private Map<String, VcoCustomRepository<ModelAware<IModelObject>>> repositories;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The repository for a model object type (e.g. "WorkflowToken"), or null.
     */
    public VcoCustomRepository<ModelAware<IModelObject>> repositoryFor(String type) {
        return registry().get(type);
    }

    public Collection<VcoCustomRepository<ModelAware<IModelObject>>> repositories() {
        return registry().values();
    }

    /**
     * Built on first use, when all repositories exist.
     */
    @SuppressWarnings("unchecked")
    private synchronized Map<String, VcoCustomRepository<ModelAware<IModelObject>>> registry() {
        if (repositories == null) {
            Map<String, VcoCustomRepository<ModelAware<IModelObject>>> map = new HashMap<String, VcoCustomRepository<ModelAware<IModelObject>>>();
            // Spring Data's Repositories helper lists the domain classes of the repositories
            // defined in the context; Spring must have set the context before the first lookup.
            Repositories all = new Repositories(applicationContext);
            for (Class<?> domainClass : all) {
                DunesName name = domainClass.getAnnotation(DunesName.class);
                if (name != null && ModelAware.class.isAssignableFrom(domainClass)) {
                    Object repository = all.getRepositoryFor(domainClass);
                    if (repository instanceof VcoCustomRepository) {
                        // Two domain classes with the same DunesName value would leave only the
                        // one visited last in the map.
                        map.put(name.value(), (VcoCustomRepository<ModelAware<IModelObject>>) repository);
                    }
                }
            }
            repositories = Collections.unmodifiableMap(map);
        }
        return repositories;
    }
}
