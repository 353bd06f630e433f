/*
 * Loads the APNs overridden through the device policy manager on a background thread, sorts them
 * by entry name and caches the result. onStartLoading hands back the cached list, or forces a load
 * when there is none or a change is pending. deliverResult stores each finished list and registers
 * a CarrierObserver on the telephony carriers table. The observer turns any change there into a
 * reload, and onReset drops the cache and unregisters it.
 */
package app.loaders;

import android.app.admin.DevicePolicyManager;
import android.content.AsyncTaskLoader;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.data.ApnSetting;

import com.zenrotro.securetask.receivers.AdminReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApnListLoader extends AsyncTaskLoader<List<ApnSetting>> {
    /**
     * Last delivered list; null means nothing is loaded yet, which makes onStartLoading force a
     * load.
     */
    private List<ApnSetting> apns;
    private CarrierObserver observer;


    public ApnListLoader(final Context context) {
        super(context);

        // The observer's callbacks are posted on the main thread, where Loader methods such as
        // onContentChanged are meant to run.
        Handler handler = new Handler(Looper.getMainLooper());
        observer = new CarrierObserver(handler);
    }


    @Override
    public void deliverResult(List<ApnSetting> apns) {
        if (isReset()) {
            return;
        }

        // notifyForDescendants is true, so a change to any row URI under the carriers table also
        // reaches the observer.
        getContext().getContentResolver().registerContentObserver(Telephony.Carriers.CONTENT_URI, true, observer);
        // Cached before the isStarted check, so a stopped loader still keeps the result for its
        // next start.
        this.apns = apns;

        if (isStarted()) {
            super.deliverResult(apns);
        }
    }


    @Override
    public List<ApnSetting> loadInBackground() {
        List<ApnSetting> apns = new ArrayList<>();

        //获取设备策略管理器
        DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        //如果设备策略管理器不为空
        if (dpm != null) {
            // Any exception from the admin lookup or the policy call is swallowed and leaves the
            // list empty.
            try {
                //获取设备管理接收器的组件名称
                ComponentName cn = AdminReceiver.getAdminComponent(getContext());
                //获取APN集合
                apns = new ArrayList<>(dpm.getOverrideApns(cn));
            } catch (Exception exc) {
            }
        }

        // Plain String order is case-sensitive, so an entry named "b" sorts after one named "Z".
        Collections.sort(apns, new Comparator<ApnSetting>() {
            @Override
            public int compare(ApnSetting lhs, ApnSetting rhs) {
                return lhs.getEntryName().compareTo(rhs.getEntryName());
            }
        });

        return apns;
    }


    @Override
    protected void onReset() {
        onStopLoading();

        if (apns != null) {
            apns = null;
        }

        // Without this the resolver would keep calling back into a loader that has been reset.
        getContext().getContentResolver().unregisterContentObserver(observer);
    }


    @Override
    protected void onStartLoading() {
        if (apns != null) {
            deliverResult(apns);
        }

        if (takeContentChanged() || apns == null) {
            forceLoad();
        }
    }


    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    private class CarrierObserver extends ContentObserver {
        public CarrierObserver(Handler handler) {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChanged) {
            // A started loader reloads at once; a stopped one only sets the flag that
            // takeContentChanged reads on the next start.
            onContentChanged();
        }
    }
}
