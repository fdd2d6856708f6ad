/*
 * Picks the model backend configuration from the framework chosen in the account's AI settings.
 * An account without a framework uses Ollama, whose settings fall back to the application
 * properties. TGI serves the OpenAI chat format, and so does a TGI model deployed on SageMaker,
 * whose endpoint name is the account's AI endpoint; both use the OpenAI configuration.
 */
package com.calvitra.llm.factory;

import com.calvitra.domain.AIFramework;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AccountSettings;
import com.calvitra.llm.AzureOpenAiConfiguration;
import com.calvitra.llm.BedrockConfiguration;
import com.calvitra.llm.LLMConfiguration;
import com.calvitra.llm.OllamaConfiguration;
import com.calvitra.llm.OpenAIConfiguration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LLMConfigurationFactory {
    private final OllamaConfiguration ollamaConfiguration;
    private final OpenAIConfiguration openAIConfiguration;
    private final AzureOpenAiConfiguration azureOpenAiConfiguration;
    private final BedrockConfiguration bedrockConfiguration;

    public LLMConfigurationFactory(OllamaConfiguration ollamaConfiguration,
                                   @Qualifier("openAIConfiguration") OpenAIConfiguration openAIConfiguration,
                                   AzureOpenAiConfiguration azureOpenAiConfiguration,
                                   BedrockConfiguration bedrockConfiguration) {
        this.ollamaConfiguration = ollamaConfiguration;
        this.openAIConfiguration = openAIConfiguration;
        this.azureOpenAiConfiguration = azureOpenAiConfiguration;
        this.bedrockConfiguration = bedrockConfiguration;
    }

    public LLMConfiguration createConfiguration(AccountInfo accountInfo) {
        AIFramework framework = accountInfo.getAccountBasedOnProfile()
                .map(Account::getAccountSettings)
                .map(AccountSettings::getAiFramework)
                .orElse(AIFramework.OLLAMA);
        return switch (framework) {
            case OLLAMA -> ollamaConfiguration;
            case OPENAI, TGI, SAGEMAKER -> openAIConfiguration;
            case AZURE_OPENAI -> azureOpenAiConfiguration;
            case BEDROCK -> bedrockConfiguration;
        };
    }
}
