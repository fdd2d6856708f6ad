/*
 * Keeps the inherited OpenAI request handling but authenticates each POST with an api-key header
 * instead.
 */
package com.calvitra.llm;

import com.calvitra.domain.Account;
import com.calvitra.service.AuthenticationService;

import java.util.function.Consumer;

import org.apache.http.client.methods.HttpPost;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureOpenAiConfiguration extends OpenAIConfiguration {


    @Autowired
    public AzureOpenAiConfiguration(AuthenticationService authService) {
        super(authService);
    }

    @Override
    public Consumer<HttpPost> getCustomHttpHeader() {
        // The key is read once, when the consumer is built, and every request sent through that
        // consumer reuses it; if the account has null settings, this line throws a
        // NullPointerException.
        Account account = authService.getSessionUser().getAccount();
        var key = account.getAccountSettings().getAiKey();
        return (HttpPost http) -> http.setHeader("api-key", key);
    }
}
