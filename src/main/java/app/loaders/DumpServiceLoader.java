package app.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Dump service loader
 */
public class DumpServiceLoader extends AsyncTaskLoader<List<String>> {

    public DumpServiceLoader(Context context) {
        super(context);
    }

    private List<String> services;

    @Override
    public void deliverResult(List<String> services) {
        if(isReset())
            return;

        this.services = services;

        if (isStarted())
            super.deliverResult(services);
    }

    @Override
    public List<String> loadInBackground() {
        // The three fixed entries come first, then one entry per listed service.
        List<String> services = new ArrayList<String>();
        /**
         * 打印日志到控制台
         */
        services.add("logcat");
        /**
         * 一些错误日志
         */
        services.add("dumpstate");
        /**
         * 打印系统设置
         */
        services.add("dumpsettings");

        // Counts the lines read; line 0 is the header of dumpsys -l and is skipped.
        int i = 0;
        Process process = null;
        try {
            /**
             * dumpsys -l
             * 显示系统支持的系统服务
             */
            process = Runtime.getRuntime().exec("dumpsys -l");
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Each indented service line becomes "dumpsys <service>"; null at end of stream ends
            // the loop.
            do {
                line = input.readLine();
                // 跳过第一行标题
                if (i > 0 && line != null)
                    services.add("dumpsys " + line.trim());
                i += 1;
            } while (line != null);
        } catch (IOException e) {
            // A run or read failure keeps the fixed entries and the services read so far.
            Log.e("SecureTask", "dumpsys -l failed", e);
        } finally {
            // Destroying the process also closes its streams, so the reader needs no close of its
            // own.
            if (process != null)
                process.destroy();
        }

        return services;
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if(services != null)
            services = null;
    }

    @Override
    protected void onStartLoading() {
        if (services != null)
            deliverResult(services);

        if (takeContentChanged() || services == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
