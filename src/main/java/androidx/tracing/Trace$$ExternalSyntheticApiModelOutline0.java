/*
 * Static helpers that each forward their arguments to one method of the instance passed as the
 * first parameter, returning that method's result when it has one. They keep no fields and share
 * no state, so calls need no particular order and each behaves exactly like the direct call on the
 * instance.
 */
package androidx.tracing;

import android.animation.StateListAnimator;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.analytics.AnalyticsJobService;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.measurement.AppMeasurementJobService;
import com.google.android.material.appbar.AppBarLayout;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static StateListAnimator getStateListAnimator(AppBarLayout appBarLayout) {
        return appBarLayout.getStateListAnimator();
    }

    public static Drawable getForeground(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static ViewOutlineProvider getOutlineProvider(AppBarLayout appBarLayout) {
        return appBarLayout.getOutlineProvider();
    }

    /**
     * The class is a raw Class and the result comes back as a plain Object, so callers must cast
     * it to the service type they asked for.
     */
    public static Object getSystemService(CastRemoteDisplayLocalService castRemoteDisplayLocalService, Class cls) {
        return castRemoteDisplayLocalService.getSystemService(cls);
    }

    /**
     * The styleable array, attribute set, typed array and both ints pass through unchanged and in
     * the same order.
     */
    public static void saveAttributeData(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void saveAttributeData(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    /**
     * The boolean becomes jobFinished's second argument, which asks the job scheduler to
     * reschedule this job.
     */
    public static void finishJob(AnalyticsJobService analyticsJobService, JobParameters jobParameters, boolean z) {
        analyticsJobService.jobFinished(jobParameters, z);
    }

    public static void finishJob(AppMeasurementJobService appMeasurementJobService, JobParameters jobParameters, boolean z) {
        appMeasurementJobService.jobFinished(jobParameters, z);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    /**
     * Returns Service.stopSelfResult's answer, which is true only when the given start id matches
     * the latest start request, so the service will stop.
     */
    public static boolean stopSelfResult(AnalyticsJobService analyticsJobService, int i) {
        return analyticsJobService.stopSelfResult(i);
    }

    public static void setTouchscreenBlocksFocus(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setTouchscreenBlocksFocus(z);
    }
}
