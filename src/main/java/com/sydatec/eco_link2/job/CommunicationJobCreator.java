package com.sydatec.eco_link2.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Gives the job manager a CommunicationJob for its tag (registered in EcolinkApplication).
 */
public class CommunicationJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        return CommunicationJob.TAG.equals(tag) ? new CommunicationJob() : null;
    }
}
