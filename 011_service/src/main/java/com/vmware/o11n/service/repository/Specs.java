/*
 * Factories for JPA criteria predicates over resource element categories and resource elements,
 * passed to the specification queries of the repositories. Each call returns a new anonymous
 * Specification that captures its argument and builds the predicate only when the query is
 * created.
 */
package com.vmware.o11n.service.repository;

import com.vmware.o11n.service.domain.VmoResourceelement;
import com.vmware.o11n.service.domain.VmoResourceelementcategory;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Query parts over resource elements and their categories.
 */
public class Specs {

    /**
     * Root categories are those stored without a parent category id.
     */
    public static Specification<VmoResourceelementcategory> rootCategoriesSpec() {
        return new Specification<VmoResourceelementcategory>() {
            @Override
            public Predicate toPredicate(Root<VmoResourceelementcategory> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                return cb.isNull(root.get("parentCategoryId"));
            }
        };
    }

    /**
     * The direct subcategories of a category.
     */
    public static Specification<VmoResourceelementcategory> parentCategoriesSpec(final String parentCategoryId) {
        return new Specification<VmoResourceelementcategory>() {
            @Override
            public Predicate toPredicate(Root<VmoResourceelementcategory> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Matches one level down only; deeper descendants need repeated calls with each
                // child's id.
                return cb.equal(root.get("parentCategoryId"), parentCategoryId);
            }
        };
    }

    /**
     * The elements of a category.
     */
    public static Specification<VmoResourceelement> resourceCategorySpec(final String categoryId) {
        return new Specification<VmoResourceelement>() {
            @Override
            public Predicate toPredicate(Root<VmoResourceelement> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Compares the element's categoryId field, so only elements placed directly in
                // that category match.
                return cb.equal(root.get("categoryId"), categoryId);
            }
        };
    }
}
