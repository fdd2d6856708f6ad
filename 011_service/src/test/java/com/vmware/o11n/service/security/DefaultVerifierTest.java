/*
 * Checks the access-rights verifier inside a small Spring context built only for this test: the
 * data source, entity manager factory and transaction manager come from Bootstrap, the
 * repositories come from a package scan, and an LDAP center runs in demo-directory mode. Setup
 * stores a category, a resource element inside that category, and a rights row for the operators
 * group that is attached to the category. The tests then ask what a group member and a non-member
 * may do with the element. The rights are attached only to the category, so a passing test shows
 * that the verifier resolves the element's parent category and the user's groups.
 */
package com.vmware.o11n.service.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.users.VSOUser;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.service.ServiceTestContext;
import com.vmware.o11n.service.domain.VmoAccessrights;
import com.vmware.o11n.service.domain.VmoResourceelement;
import com.vmware.o11n.service.domain.VmoResourceelementcategory;
import com.vmware.o11n.service.ldap.LdapCenterImpl;
import com.vmware.o11n.service.repository.AccessRightsRepository;
import com.vmware.o11n.service.repository.ResourceElementCategoryRepository;
import com.vmware.o11n.service.repository.ResourceElementRepository;
import com.vmware.o11n.service.repository.support.VcoRepositoryRegistry;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Access rights on a resource element granted through its category to a group of the demo
 * directory (demo-ldap.xml).
 */
class DefaultVerifierTest {
    private static AnnotationConfigApplicationContext context;
    private static AccessRightsVerifier verifier;
    /**
     * Handle of the stored element; it is set in setup and checked by both tests.
     */
    private static ModelObjectHandle element;

    /**
     * Active only under the test profile. It scans the repository package for Spring Data JPA
     * interfaces and turns on transaction management, so the repository saves in setup run inside
     * transactions.
     */
    @Configuration
    @Profile(ServiceTestContext.PROFILE)
    @EnableJpaRepositories("com.vmware.o11n.service.repository")
    @EnableTransactionManagement
    static class AccessContext {
        /**
         * A single Bootstrap instance builds all three persistence beans, so they share one
         * configuration.
         */
        private final Bootstrap bootstrap = new Bootstrap();

        @Bean
        public DataSource dataSource() {
            return bootstrap.dataSource();
        }

        @Bean
        public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
            return bootstrap.entityManagerFactory(dataSource);
        }

        @Bean
        public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
            return bootstrap.transactionManager(entityManagerFactory);
        }

        @Bean
        public LdapCenterImpl ldapCenter() throws Exception {
            // The LDAP center is given the path of a new, empty properties file, which is removed
            // when the JVM exits.
            File properties = File.createTempFile("ldap", ".properties");
            properties.deleteOnExit();
            LdapCenterImpl ldapCenter = new LdapCenterImpl();
            ldapCenter.setLdapPropertiesPath(properties.getPath());
            return ldapCenter;
        }

        @Bean
        public DefaultVerifier verifier() {
            return new DefaultVerifier();
        }

        @Bean
        public VerifierHelper vcoVerifierHelper() {
            return new VerifierHelper();
        }

        @Bean
        public ObjectRepository vcoObjectRepository() {
            return new ObjectRepository();
        }

        @Bean
        public VcoRepositoryRegistry registry() {
            return new VcoRepositoryRegistry();
        }
    }

    @BeforeAll
    static void start() {
        // With create-drop, Hibernate creates the schema when the entity manager factory starts
        // and drops it when the factory closes, so every run starts with empty tables.
        System.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        // Turns on the demo directory that holds the operators group and the users of these tests.
        // It is set before the context starts, so it is in place while the beans are created.
        System.setProperty("ch.dunes.ldap.demo", "true");
        context = ServiceTestContext.start(AccessContext.class);
        verifier = context.getBean(AccessRightsVerifier.class);

        // The category is saved first because the element row needs the category's stored id.
        ResourceElementCategory category = new ResourceElementCategory(null);
        category.setName("Library");
        VmoResourceelementcategory categoryRow = new VmoResourceelementcategory();
        categoryRow.fromModel(category);
        // save returns the stored row; the variable is reassigned so that getId gives the id it
        // was stored with.
        categoryRow = context.getBean(ResourceElementCategoryRepository.class).save(categoryRow);

        ResourceElement resource = new ResourceElement(null);
        resource.setName("mail.html");
        resource.setResourceElementCategoryId(categoryRow.getId());
        VmoResourceelement elementRow = VmoResourceelement.newInstance();
        elementRow.fromModel(resource);
        elementRow = context.getBean(ResourceElementRepository.class).save(elementRow);
        // The verifier receives only this type name and stored id, not the row.
        element = new ModelObjectHandle("ResourceElement", elementRow.getId());

        // the Operators group may view and inspect everything in the category
        AccessRights rights = new AccessRights(null);
        // The owner is the category, not the element, so any right on the element has to come from
        // its parent.
        rights.setOwnerId(categoryRow.getId());
        rights.setLdapNamespace("CN=operators,OU=Groups,DC=demo");
        // The collected rights asserted below show that this string grants view and inspect and
        // nothing else.
        rights.setRights("ri");
        VmoAccessrights rightsRow = new VmoAccessrights();
        rightsRow.fromModel(rights);
        context.getBean(AccessRightsRepository.class).save(rightsRow);
    }

    @AfterAll
    static void stop() {
        context.close();
        System.clearProperty("ch.dunes.ldap.demo");
    }

    @Test
    void aGroupMemberGetsTheRightsGrantedOnTheParentCategory() {
        IVcoUserToken jdoe = user("jdoe");
        // View is within the granted set. Edit is not, so it is refused.
        assertTrue(verifier.hasRights(element, jdoe, AccessRightsActions.View));
        assertFalse(verifier.hasRights(element, jdoe, AccessRightsActions.Edit));

        ClientObjectAccessRights collected = verifier.collectAccessRights(element, jdoe);
        // toString lists every action with its flag in a fixed order, so this string checks the
        // whole granted set at once.
        assertEquals("[view=true, inspect=true, execute=false, edit=false, admin=false]", collected.toString());
    }

    @Test
    void someoneOutsideTheGroupGetsNothing() {
        // This user is outside the operators group, so the category's rights row does not apply
        // and even View is refused.
        assertFalse(verifier.hasRights(element, user("asmith"), AccessRightsActions.View));
    }

    /**
     * Builds a minimal user token with no tenant, no token and no authorities, so the result
     * depends only on the name and the directory user built from it.
     */
    private static IVcoUserToken user(final String name) {
        return new IVcoUserToken() {
            private static final long serialVersionUID = 1L;

            public Object getPrincipal() {
                return name;
            }

            public String getSessionId() {
                return "session-" + name;
            }

            public String getTenant() {
                return null;
            }

            public Object getToken() {
                return null;
            }

            public VSOUser getVcoUser() {
                // The distinguished name uses the same users branch of the demo directory that the
                // group membership lookups work on.
                return new VSOUser(this, name, "CN=" + name + ",OU=Users,DC=demo", "demo", false);
            }

            public Collection<? extends GrantedAuthority> getAuthorities() {
                return Collections.emptyList();
            }
        };
    }
}
