/*
 * Stand-in for the Tencent Cloud COS Android SDK (com.qcloud.cos:cos-android), which no registry
 * here serves: the SDK's network probe, which reports DNS/ping results for COS hosts to the
 * vendor's tracking service. That service can't be had, so no probe is scheduled.
 */
package com.tencent.cos.xml;

public class CosTrackSonarService {
    public void periodicSonar() {
    }
}
