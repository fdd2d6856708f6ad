package com.calvitra.jobs;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calvitra.service.ReadabilityJobService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;

@ExtendWith(MockitoExtension.class)
class AutoDeleteScansJobTest {

    @Mock
    private ReadabilityJobService readabilityJobService;

    @InjectMocks
    private AutoDeleteScansJob job;

    @Test
    void executeDeletesOldScansThroughTheJobService() throws Exception {
        JobExecutionContext context = mock(JobExecutionContext.class);
        when(context.getJobDetail()).thenReturn(JobBuilder.newJob(AutoDeleteScansJob.class).withIdentity("Auto Delete Scans Job").build());

        job.execute(context);

        verify(readabilityJobService).autoDeleteScans();
    }
}
