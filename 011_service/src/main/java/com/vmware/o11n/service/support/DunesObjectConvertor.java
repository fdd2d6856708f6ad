package com.vmware.o11n.service.support;

import com.vmware.o11n.service.ModelAware;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity to model object conversion.
 */
public class DunesObjectConvertor {

    /**
     * The model objects of the entities, in their order; null gives an empty list.
     */
    public static <T> List<T> convertEntityToModelObjects(Iterable<? extends ModelAware<T>> entities) {
        List<T> models = new ArrayList<T>();
        if (entities != null) {
            for (ModelAware<T> entity : entities) {
                models.add(entity.toModel());
            }
        }
        return models;
    }
}
