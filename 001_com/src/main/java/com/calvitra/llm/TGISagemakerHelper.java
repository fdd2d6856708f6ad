/*
 * Holds the SageMaker runtime clients used to call a text-generation-inference model deployed on
 * SageMaker. Like the settings test, credentials come from the local AWS profile. Each client is
 * built on first use and then shared, since both are thread-safe.
 */
package com.calvitra.llm;

import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeAsyncClient;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;

@Component
public class TGISagemakerHelper {
    private SageMakerRuntimeAsyncClient asyncClient;
    private SageMakerRuntimeClient syncClient;

    public synchronized SageMakerRuntimeAsyncClient getSageMakerClient() {
        if (asyncClient == null) {
            asyncClient = SageMakerRuntimeAsyncClient.builder()
                    .credentialsProvider(ProfileCredentialsProvider.create())
                    .build();
        }
        return asyncClient;
    }

    public synchronized SageMakerRuntimeClient getSageMakerSyncClient() {
        if (syncClient == null) {
            syncClient = SageMakerRuntimeClient.builder()
                    .credentialsProvider(ProfileCredentialsProvider.create())
                    .build();
        }
        return syncClient;
    }
}
