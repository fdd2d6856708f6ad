/*
 * Adds a database layer between the local overrides and the hard-coded defaults, backed by a
 * DefaultLLMPromptService that may be null. Both string lookups follow one pattern: they call the
 * inherited getValue with a null default so that absence can be detected, then ask the service,
 * then fall back to the constant. They differ only in which service method they call for the same
 * database key. Model options have no local or constant layer and come from the service alone.
 * Callers must run init first, or the local layer is always empty.
 */
package com.calvitra.llm;

import com.calvitra.licensereader.VTLicenseReader;
import com.calvitra.service.DefaultLLMPromptService;

import java.util.Collections;
import java.util.Map;

/**
 * Extended configuration class that provides database fallback functionality.
 * 
 * This class combines the existing configuration loading capabilities with
 * database-backed default values. It follows this priority order for configuration values:
 * 1. Local prompts configuration (highest priority)
 * 2. Database default values (fallback)
 * 3. Hard-coded defaults (final fallback)
 */
public class LLMPromptConfigWithDatabaseDefaults extends LLMPromptConfig {
    
    private final DefaultLLMPromptService defaultLLMPromptService;
    
    /**
     * Constructor that includes database service for fallback functionality.
     * 
     * @param vtLicenseReader License reader for encrypted configuration
     * @param defaultLLMPromptService Service for database-backed defaults (can be null)
     */
    public LLMPromptConfigWithDatabaseDefaults(VTLicenseReader vtLicenseReader, 
                                              DefaultLLMPromptService defaultLLMPromptService) {
        super(vtLicenseReader);
        this.defaultLLMPromptService = defaultLLMPromptService;
    }
    
    /**
     * Enhanced getValue method that can fall back to database defaults.
     * 
     * @param configKey The configuration key to retrieve
     * @param databasePromptKey The prompt identifier for database fallback
     * @param hardCodedDefault Hard-coded default as final fallback
     * @return The configuration value, database default, or hard-coded default
     */
    public String getValueWithDatabaseFallback(String configKey, String databasePromptKey, String hardCodedDefault) {
        // First, try to get from local configuration
        String localValue = getValue(configKey, null);
        
        // Passing null as the default to getValue is what lets this check mean the key is absent
        // locally. A local value wins even when the service also has one.
        if (localValue != null) {
            return localValue;
        }
        
        // Second, try database fallback if service is available
        if (defaultLLMPromptService != null) {
            // orElse(null) turns an empty Optional into null, so the check below separates
            // "nothing stored" from a stored template.
            String databaseValue = defaultLLMPromptService.getPromptTemplate(databasePromptKey).orElse(null);
            
            if (databaseValue != null) {
                return databaseValue;
            }
        }
        
        // Finally, use hard-coded default
        return hardCodedDefault;
    }
    
    /**
     * Get system prompt with database fallback.
     * 
     * @param configKey The configuration key for local override
     * @param databasePromptKey The prompt identifier for database fallback
     * @param hardCodedDefault Hard-coded default as final fallback
     * @return The system prompt
     */
    public String getSystemPromptWithDatabaseFallback(String configKey, String databasePromptKey, String hardCodedDefault) {
        // First try local configuration
        String localValue = getValue(configKey, null);
        
        if (localValue != null) {
            return localValue;
        }
        
        // Try database fallback
        if (defaultLLMPromptService != null) {
            // Uses the same database key as the template lookup but goes through getSystemPrompt,
            // so the template and the system prompt come from different service methods under one
            // key.
            String databaseValue = defaultLLMPromptService.getSystemPrompt(databasePromptKey).orElse(null);
            
            if (databaseValue != null) {
                return databaseValue;
            }
        }
        
        return hardCodedDefault;
    }

    public Map<String,Object> getLLMOptions(String databasePromptKey) {
        if (defaultLLMPromptService != null) {
            // Collections.emptyMap is immutable, so callers that try to put into the returned map
            // when nothing is stored get UnsupportedOperationException.
            return defaultLLMPromptService.getLlmOptions(databasePromptKey).orElse(Collections.emptyMap());
        }

        return Collections.emptyMap();
    }
    
    /**
     * Returns the default LLM prompt service used by this configuration.
     * 
     * @return The DefaultLLMPromptService instance, or null if not available
     */
    public DefaultLLMPromptService getDefaultLLMPromptService() {
        // May be null, so callers must check before using it.
        return defaultLLMPromptService;
    }
}
