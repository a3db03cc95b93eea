/*
 * Base service that passes start commands to the subclass's onStartService and asks the system to
 * recreate the service after it is killed.
 */
package cm.android.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

/**
 * 在android 2.0 之后，系统提供了onStartCommand 方法，此方法可返回一些特定的数值，系统可自动根据返回值进行处理。<br>
 * <br>
 * START_NOT_STICKY<br>
 * 系统回收Service 后，直到客户端调用了startService 后才重启Service<br>
 * <br>
 * START_STICKY<br>
 * 系统回收Service 后，重建Service<br>
 * <br>
 * START_STICKY_COMPATIBILITY<br>
 * START_STICKY 的兼容版本，但不保证一定被调用<br>
 */
public abstract class PersistentService extends Service {

    /**
     * Final, so subclasses cannot change the restart policy; they implement onStartService
     * instead.
     */
    @TargetApi(value = Build.VERSION_CODES.ECLAIR)
    @Override
    final public int onStartCommand(Intent intent, int flags, int startId) {
        // 被系统重建(intent为空)且startId为3的倍数时, 重新启动服务
        if (intent == null && (startId % 3 == 0)) {
            Intent service = new Intent(this, this.getClass());
            startService(service);
            // Example: a restart with startId 3 calls startService on itself and returns
            // START_NOT_STICKY, while startId 4 goes to onStartService with a null intent.
            return START_NOT_STICKY;
        } else {
            onStartService(intent, flags, startId);
            // The superclass result is ignored; returning START_STICKY asks the system to recreate
            // the service if it is killed.
            super.onStartCommand(intent, flags, startId);
            return START_STICKY;
        }
    }

    public abstract void onStartService(Intent intent, int flags, int startId);
}
