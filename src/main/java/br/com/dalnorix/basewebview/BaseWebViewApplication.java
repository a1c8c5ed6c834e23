package br.com.dalnorix.basewebview;

import android.app.Application;

import br.com.dalnorix.basewebview.utils.PreferenceUtils;

import com.karumi.dexter.Dexter;

/**
 * The app's start: sets up what the screens rely on before any of them opens.
 */
public class BaseWebViewApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Dexter.initialize(this);
        PreferenceUtils.init(this);
    }
}
