/*
 * App-specific Application subclass that fills in the hooks of the shared library Application: a
 * ResourceHelper, the upload service namespace, the module name, the FCM registration check and
 * Firebase initialization.
 */
package com.pelrivo.android.gayfm;

import com.google.firebase.FirebaseApp;
import com.pelrivo.android.gayfm.helpers.ResourceHelper;
import com.pelrivo.android.library.play_services.fcm.FCMHelper;
import com.pelrivo.android.paloma.library.fcm.FCMRegistrationIdSender;

import net.gotev.uploadservice.UploadService;

public class Application extends com.pelrivo.android.paloma.library.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new ResourceHelper();
    }

    @Override
    protected void setNameSpaceForUploadService() {
        // NAMESPACE is a static field, so this sets the namespace for every use of UploadService
        // in the process.
        UploadService.NAMESPACE = "com.eltarel.GAYFM";
    }

    @Override
    protected String getModuleName() {
        return "defjay";
    }

    @Override
    protected void checkFCMRegistration() {
        // A new FCMRegistrationIdSender is created on each call and handed to FCMHelper along with
        // this application.
        FCMHelper.checkFCMRegistration(this, new FCMRegistrationIdSender());
    }

    @Override
    protected void initFirebase() {
        FirebaseApp.initializeApp(this);
    }
}
