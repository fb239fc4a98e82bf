/*
 * Singleton implementation of zzbn whose zza reads zzfy.zzbl_2, calls zzqp.zza.get(), then returns
 * the Boolean from zzqr.zzc.zzd(). The getClass() call makes a null result throw
 * NullPointerException instead of being returned.
 */
package androidx.savedstate.internal;

import com.google.android.gms.internal.measurement.zzqp;
import com.google.android.gms.internal.measurement.zzqr;
import com.google.android.gms.measurement.internal.zzbn;
import com.google.android.gms.measurement.internal.zzfy;

import java.util.List;

public final class SynchronizedObject implements zzbn {
    public static final SynchronizedObject zza = new SynchronizedObject();

    @Override // com.google.android.gms.measurement.internal.zzbn
    public Object zza() {
        List list = zzfy.zzbl_2;
        zzqp.zza.get();
        Boolean bool = (Boolean) zzqr.zzc.zzd();
        bool.getClass();
        return bool;
    }
}
