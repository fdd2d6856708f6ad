/*
 * Chooses which prompt text to use for a key: an admin-set value first, then a default stored
 * through DefaultLLMPromptService, then the caller's built-in default. A custom value equal to the
 * built-in default counts as not customised, so a stored default can still take over.
 * getPromptTemplate and getSystemPrompt differ only in which stored default they read.
 */
package com.calvitra.service;

import com.calvitra.llm.LLMPromptConfig;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class LLMPromptFallbackService {

    /**
     * Source of the stored defaults; each lookup returns an Optional, which is empty when nothing
     * is stored for the key.
     */
    private final DefaultLLMPromptService defaultLLMPromptService;

    /**
     * Retrieve prompt template with fallback chain:
     * 1. Custom value from the config - admin custom value takes priority
     * 2. Database default (DefaultLLMPromptService) - if the custom value is missing or equals the hard-coded default
     * 3. Hard-coded default - if no database default is available
     * 
     * @param config The LLMPromptConfig containing custom values (may be null)
     * @param configKey The configuration key
     * @param databaseKey The database key
     * @param hardCodedDefault The hard-coded default value if no database default is available
     * @return The best available prompt template
     */
    public String getPromptTemplate(LLMPromptConfig config, String configKey, String databaseKey, String hardCodedDefault) {
        // Try custom value from admin
        if (config != null) {
            // Passing null as the fallback lets a key with no custom value fall through to the
            // stored default.
            String customValue = config.getValue(configKey, null);
            
            // Example: custom "X" with built-in "X" and stored "Y" returns "Y"; custom "Z" returns
            // "Z" without reading the store.
            if (customValue != null && !customValue.equals(hardCodedDefault)) {
                log.debug("Using custom prompt template for key: {}", configKey);
                return customValue;
            }
        }

        // Try database default
        String databaseDefault = defaultLLMPromptService.getPromptTemplate(databaseKey).orElse(null);
        
        // Also reached when config is null.
        if (databaseDefault != null) {
            log.debug("Using database default prompt template for key: {}", databaseKey);
            return databaseDefault;
        }
        
        // Fall back to hard-coded default
        log.debug("Using hard-coded default prompt template for key: {}", configKey);
        return hardCodedDefault;
    }
    
    /**
     * Retrieve system prompt with fallback chain:
     * 1. Custom value from the config - admin custom value takes priority
     * 2. Database default (DefaultLLMPromptService) - if the custom value is missing or equals the hard-coded default
     * 3. Hard-coded default - if no database default is available
     * 
     * @param config The LLMPromptConfig containing custom values (may be null)
     * @param configKey The configuration key
     * @param databaseKey The database key
     * @param hardCodedDefault The hard-coded default value if no database default is available
     * @return The best available system prompt
     */
    public String getSystemPrompt(LLMPromptConfig config, String configKey,String databaseKey, String hardCodedDefault) {
        if (config != null) {
            // Same rules as getPromptTemplate, but the stored default comes from the system-prompt
            // lookup.
            String customValue = config.getValue(configKey, null);
            
            if (customValue != null && !customValue.equals(hardCodedDefault)) {
                log.debug("Using custom system prompt for key: {}", configKey);
                return customValue;
            }
        }
        
        // Try database default
        String databaseDefault = defaultLLMPromptService.getSystemPrompt(databaseKey).orElse(null);
        
        if (databaseDefault != null) {
            log.debug("Using database default system prompt for key: {}", databaseKey);
            return databaseDefault;
        }
        
        // Fall back to hard-coded default
        log.debug("Using hard-coded default system prompt for key: {}", configKey);
        return hardCodedDefault;
    }
    /**
     * This method is intended for cases where the hard-coded default is embedded in other code and the configKey is not known.
     * If the config value equals the hard-coded default, the database default is used when available.
     */
    public String getWithDatabaseFallback(String configValue, String databaseKey, String hardCodedDefault) {
        // configValue must not be null, since equals is called on it. The stored default is read
        // with getPromptTemplate, never getSystemPrompt, and when none exists the built-in default
        // is returned, which here equals configValue.
        if (configValue.equals(hardCodedDefault)) {
            return defaultLLMPromptService.getPromptTemplate(databaseKey).orElse(hardCodedDefault);
        }
        return configValue;
    }
}
