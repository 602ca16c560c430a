package bo.gob.ine.sice.eh2016;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Sin esto Android 7+ rechaza los Uri file:// del instalador y de la camara
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    public static Context getContext() {
        return context;
    }
}
