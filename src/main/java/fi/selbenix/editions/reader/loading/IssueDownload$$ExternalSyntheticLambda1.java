/*
 * When run, this Runnable reports event 1032 to a player's analytics collector. It takes the
 * listener from the stored AudioRendererEventListener$EventDispatcher and reaches that listener's
 * outer player and its DefaultAnalyticsCollector. It then calls sendEvent with the reading media
 * period's event time and a fresh DefaultAnalyticsCollector$$ExternalSyntheticLambda54 as the
 * event.
 */
package fi.selbenix.editions.reader.loading;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector$$ExternalSyntheticLambda54;
import androidx.media3.exoplayer.audio.AudioRendererEventListener$EventDispatcher;
import androidx.media3.exoplayer.audio.AudioSink$AudioTrackConfig;

public final /* synthetic */ class IssueDownload$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object eventDispatcher;

    public /* synthetic */ IssueDownload$$ExternalSyntheticLambda1(AudioRendererEventListener$EventDispatcher eventDispatcher, AudioSink$AudioTrackConfig audioTrackConfig) {
        this.classId = 1;
        this.eventDispatcher = eventDispatcher;
    }

    public final void run() {
        int id = this.classId;
        Object target = this.eventDispatcher;
        // Only one constructor exists and it sets classId to 1, so control always reaches the
        // default branch.
        switch (id) {
            default:
                ExoPlayerImpl$ComponentListener componentListener = ((AudioRendererEventListener$EventDispatcher) target).listener;
                int sdkInt = Util.SDK_INT;
                DefaultAnalyticsCollector analyticsCollector = componentListener.this$0.analyticsCollector;
                analyticsCollector.sendEvent(analyticsCollector.generateReadingMediaPeriodEventTime(), 1032, new DefaultAnalyticsCollector$$ExternalSyntheticLambda54());
                return;
        }
    }
}
