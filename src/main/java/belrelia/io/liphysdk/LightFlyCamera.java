/*
 * Camera front end for the light-tracking SDK. It keeps the preview TextureView and the two host
 * callbacks, runs the camera permission flow, and shows toasts and alerts, while a subclass does
 * the camera work through the abstract methods. getCameraInstance binds an instance to a Fragment
 * or an Activity, and that host decides which permission API and fragment manager are used.
 * startTracking calls startTrackingImpl only when CAMERA is already granted; otherwise it goes
 * through requestCameraPermission.
 */
package belrelia.io.liphysdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

public abstract class LightFlyCamera {

    /**
     * Request code shared by every camera permission request here, including ConfirmationDialog's,
     * so the host's result callback can recognise the reply.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Manufacturer and model joined by one space, so "M" and "P1" give "M P1".
     */
    String model = Build.MANUFACTURER + " " + Build.MODEL;
    private static final String FRAGMENT_DIALOG = "dialog";

    protected native void setDevicePram(String jsonString);
    protected native String performTracking(int width, int height, byte[] data, Surface surface);


    protected OnLightTrackedCallback lightTrackedCallback;
    protected OnStepCallBack stepCallBack;

    public OnLightTrackedCallback getLightTrackedCallback() {
        return lightTrackedCallback;
    }

    public OnStepCallBack getStepCallBack() {
        return stepCallBack;
    }

    public void setLightTrackedCallback(OnLightTrackedCallback lightTrackedCallback) {
        this.lightTrackedCallback = lightTrackedCallback;
    }

    public void setStepUpdateCallback(OnStepCallBack stepCallBack) {
        this.stepCallBack = stepCallBack;
    }

    protected TextureView mTextureView;
    public TextureView getTextureView() {
        return mTextureView;
    }
    public void setTextureView(TextureView textureView) {
        this.mTextureView = textureView;
    }


    /**
     * Called by startTracking only after the CAMERA permission is confirmed granted, so
     * implementations can open the camera directly.
     */
    protected abstract void startTrackingImpl();
    public abstract void stopTracking();
    public abstract float getIso();
    public abstract void setIso(float iso);
    public abstract void setExposure(float duration);
    public abstract float getExposure();
    public abstract void setResolution(int width, int height);
    public abstract void updateProgress(int status, int total);



    /**
     * Final so subclasses can't bypass the check. When permission is missing, this method only
     * starts the request and does not itself start tracking afterwards.
     */
    public final void startTracking() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            startTrackingImpl();
        }
    }


    /**
     * Explains the camera request. OK asks again on behalf of the parent fragment, or of the
     * activity when there is none, and Cancel finishes the hosting activity.
     */
    public static class ConfirmationDialog extends DialogFragment {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The parent fragment, if any, is the one that receives the permission result.
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage("Placeholder for camera request")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (parent == null) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CAMERA_PERMISSION);
                            } else {
                                FragmentCompat.requestPermissions(parent,
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CAMERA_PERMISSION);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            })
                    .create();
        }

    }





    /**
     * The host this camera is bound to. requestCameraPermission takes the fragment path when
     * mFragment is set and otherwise expects mActivity to be non-null.
     */
    protected Fragment mFragment;
    protected Activity mActivity;

    static {
        // Runs at class initialisation, so the native methods are bound before any instance
        // exists.
        System.loadLibrary("belrelia-native-lib");//load JNI lib
    }

    /**
     * Both factories return a LightFlyCamera2, the concrete subclass, built from the given host.
     */
    public static LightFlyCamera getCameraInstance(Fragment fragment) {
        return  new LightFlyCamera2(fragment);
    }

    public static LightFlyCamera getCameraInstance(Activity activity) {
        return  new LightFlyCamera2(activity);
    }

    /**
     * This a callback object for tracking light pattern from the Belrelia SDK.
     */
    public interface OnLightTrackedCallback {
        void didTrackLight(String pattern);
    }

    public interface OnStepCallBack {

        void updateProgress(int startProgress, int endProgress);
    }


    /**
     * Prefers the activity and falls back to the fragment's activity, which is null while the
     * fragment is detached.
     */
    protected Activity getContext(){
        return mActivity != null ? mActivity : mFragment.getActivity();
    }


    /**
     * When the system says a rationale should be shown, ConfirmationDialog appears first and makes
     * the request on OK; otherwise the request goes straight out.
     */
    public void requestCameraPermission() {
        if (mFragment!=null) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(mFragment, Manifest.permission.CAMERA)) {
                // Using the child fragment manager makes mFragment the dialog's parent fragment,
                // so its OK button requests through mFragment and the result reaches that
                // fragment.
                new LightFlyCamera.ConfirmationDialog().show(mFragment.getChildFragmentManager(), FRAGMENT_DIALOG);
            } else {
                FragmentCompat.requestPermissions(mFragment, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }else{
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)) {
                // Shown from the activity's fragment manager, the dialog has no parent fragment,
                // so OK requests through the activity.
                new LightFlyCamera.ConfirmationDialog().show(mActivity.getFragmentManager(), FRAGMENT_DIALOG);
            }else{
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    /**
     * Posts the toast to the UI thread so it can be called from any thread; it does nothing when
     * no activity is available.
     */
    protected  void showToast(final String text){
        final Activity activity = getContext();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Non-cancelable, so the only way out is the OK button, whose listener does nothing beyond the
     * default dismiss.
     */
    protected void showExpiredAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("The SDK subscription is expired, please contact our development team.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


}
