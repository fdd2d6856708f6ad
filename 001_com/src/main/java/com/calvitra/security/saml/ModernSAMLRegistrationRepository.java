/*
 * Holds the relying-party registrations that Spring's SAML login looks up by id. At startup it
 * fills them from the stored authentication setting when that setting's type is "SAML". On-premise
 * installs read the first setting by id, others read the one for the current account, and the
 * built registration goes under "default". Lookups retry that load while the map is empty, and the
 * id "download" always gets a fresh metadata-only registration. The register and clear methods
 * change the same map that lookups read.
 */
package com.calvitra.security.saml;

import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AuthenticationSetting;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.infrastructure.ProfileInfo;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.stereotype.Component;

@Component
public class ModernSAMLRegistrationRepository implements RelyingPartyRegistrationRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModernSAMLRegistrationRepository.class);
    public static final String DEFAULT = "default";

    /**
     * Keyed by registration id. Only "default" is written by initialize, while the register
     * methods may add any id.
     */
    private final Map<String, RelyingPartyRegistration> registrations = Collections.synchronizedMap(new HashMap<>());

    @Autowired
    private AuthenticationSettingStore authenticationSettingStore;

    @Autowired
    private ProfileInfo profileInfo;

    @Autowired
    private AccountInfo accountInfo;

    @Autowired
    private ModernSAMLUtils samlUtils;

    @PostConstruct
    public void initialize() {
        LOGGER.info("Initializing SAML registration repository");

        // Any failure, including metadata that cannot be parsed, is only logged. That leaves the
        // map empty, so the next lookup tries again.
        try {
            AuthenticationSetting authSetting = getAuthenticationSetting();
            
            // Authtype is matched case-sensitively, so a null setting or any other type leaves no
            // registration.
            if (authSetting != null && "SAML".equals(authSetting.getAuthtype())) {
                LOGGER.info("Found SAML authentication setting for {}", 
                    profileInfo.isOnPremiseProfile() ? "on-premise" : "account " + accountInfo.getAccountId());
                
                RelyingPartyRegistration registration = samlUtils.createRelyingPartyRegistration(authSetting);
                registrations.put(DEFAULT, registration);
                
                LOGGER.info("SAML registration created for entity ID: {}", authSetting.getIdpID());
            } else {
                LOGGER.info("No SAML authentication setting found");
            }
        } catch (Exception e) {
            LOGGER.error("Error initializing SAML registration repository", e);
        }
    }

    private AuthenticationSetting getAuthenticationSetting() {
        if (profileInfo.isOnPremiseProfile()) {
            return authenticationSettingStore.findFirstByOrderByIdAsc();
        } else {
            return authenticationSettingStore.findOneByAccountid(accountInfo.getAccountId());
        }
    }

    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationId) {
        // With no SAML setting stored the map stays empty, so this load, with its store read and
        // logging, runs on every lookup.
        if (registrations.isEmpty()) {
            initialize();
        }
        // The metadata registration is built anew on each call and never stored. If building it
        // fails, the code falls through to the map, which returns null unless something registered
        // "download".
        if ("download".equals(registrationId)) {
            try {
                return samlUtils.createRelyingPartyRegistrationForMetadata();
            } catch (Exception e) {
                LOGGER.error("Error creating metadata registration", e);
            }
        }
        
        return registrations.get(registrationId);
    }

    /**
     * Register a relying party under the default ID
     * @param registration The RelyingPartyRegistration to add
     */
    public void registerRelyingParty(RelyingPartyRegistration registration) {
        registrations.put(DEFAULT, registration);
    }
    
    /**
     * Register a relying party with a specific ID
     * @param relyingPartyId The ID to use for this registration
     * @param registration The RelyingPartyRegistration to add
     */
    public void registerRelyingParty(String relyingPartyId, RelyingPartyRegistration registration) {
        registrations.put(relyingPartyId, registration);
    }
    
    /**
     * Clear all registrations
     */
    public void clearRegistrations() {
        registrations.clear();
    }
    
    /**
     * Get the default relying party registration
     * @return The default RelyingPartyRegistration or null if not found
     */
    public RelyingPartyRegistration getDefaultRelyingParty() {
        return registrations.get(DEFAULT);
    }
}
