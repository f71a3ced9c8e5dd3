/*
 * A full-screen activity that shows the back camera and watches it for QR codes. onCreate sets up
 * the toolbar and a hidden Connect button, then asks for camera permission. Once permission is
 * granted, startCamera waits for the camera provider and bindCameraPreview binds a preview and a
 * QRCodeImageAnalyzer to the activity lifecycle. A code that contains "digitizefluid" and ends in
 * a six-pair hex address shows the button for two seconds; tapping it posts the address on the
 * EventBus and closes the scanner. Touching the preview focuses the camera there and shows a
 * fading focus marker.
 */
package se.jalnobex.espressolog.android.qrcode;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.R;

public class QRCodeScanner extends AppCompatActivity implements View.OnTouchListener
{
    private static final String TAG     = QRCodeScanner.class.getSimpleName();

    /**
     * The request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 875;

    private PreviewView mPreviewView;
    private ListenableFuture<ProcessCameraProvider> mCameraProviderFuture;
    private Camera mCamera;
    private View mRootView;
    private String mCode;
    private Button mCodeFoundButton;
    private boolean mIsAnimating;
    /**
     * True while mButtonHideRunnable is queued on mHandler.
     */
    private boolean mButtonHideRunnableIsRunning     = false;
    private Handler mHandler;
    private Runnable mButtonHideRunnable;
    /**
     * The address taken from the most recent matching code; the Connect button sends it.
     */
    private String mAddress;

    /**
     * The handler and hide runnable exist before onCreate runs. The runnable reads
     * mCodeFoundButton, which is only set in onCreate, and it is only posted after a code has been
     * found.
     */
    public QRCodeScanner()
    {
        mHandler                = new Handler(Looper.getMainLooper());
        mButtonHideRunnable     = new Runnable()
        {
            @Override
            public void run()
            {
                mCodeFoundButton.setVisibility(View.INVISIBLE);
                mButtonHideRunnableIsRunning = false;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        mPreviewView                = findViewById(R.id.previewView);
        mRootView                   = getWindow().getDecorView().findViewById(android.R.id.content);
        Toolbar toolbar             = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        // Starts hidden; only a matching code makes it visible.
        mCodeFoundButton            = findViewById(R.id.qrCodeFoundButton);
        mCodeFoundButton.setVisibility(View.INVISIBLE);
        mCodeFoundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Posts the last matched address on the default EventBus, then closes the scanner.
                ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(22);
                event.setTarget(5);
                event.setMessage(mAddress);
                EventBus.getDefault().post(event);

                finish();
            }
        });
        // Requested early so the provider may already be ready by the time permission is granted.
        mCameraProviderFuture       = ProcessCameraProvider.getInstance(this);

        requestCamera();
    }

    /**
     * Starts the camera straight away if permission is already held; otherwise requests it, and
     * onRequestPermissionsResult starts the camera once it is granted.
     */
    private void requestCamera()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            startCamera();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAMERA);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
                    PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA)
        {
            // An empty result, which Android delivers when the request is cancelled, counts as
            // denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startCamera();
            }
            else
            {
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startCamera()
    {
        Log.v(TAG, "startCamera()");

        // The listener runs on the main thread after the future completes, so get() returns
        // without blocking; a failure shows a toast and nothing is bound.
        mCameraProviderFuture.addListener(() ->
        {
            try
            {
                ProcessCameraProvider provider  = mCameraProviderFuture.get();
                bindCameraPreview(provider);
            }
            catch (ExecutionException | InterruptedException e)
            {
                Toast.makeText(this, "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCameraPreview(@NonNull ProcessCameraProvider provider)
    {
        mPreviewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        Preview preview         = new Preview.Builder()
                .build();

        CameraSelector cameraSelector   = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

        // Frames are requested at 1280x720. With KEEP_ONLY_LATEST, frames that arrive during
        // analysis are dropped in favour of the newest one.
        ImageAnalysis imageAnalysis     = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analyzer runs on the main executor, so the listener callbacks can change views
        // directly.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this),
                new QRCodeImageAnalyzer(new QRCodeFoundListener()
                {
                    @Override
                    public void onCodeFound(String code)
                    {
                        mCode = code;
                        Log.v(TAG, "code=" + mCode);

                        // Codes without this substring are ignored. The pattern needs six hex
                        // pairs joined by ':' or '-' at the very end, 17 characters in all, and
                        // find returns exactly that tail as mAddress.
                        if (code.contains("digitizefluid"))
                        {
                            /* The code ends with a hardware address. */
                            Pattern p   = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
                            Matcher m   = p.matcher(code);

                            if (m.find())
                            {
                                mAddress    = m.group();
                                mCodeFoundButton.setText("Connect");
                                mCodeFoundButton.setVisibility(View.VISIBLE);

                                // Each detection moves the hide time to 2000 ms after the latest
                                // sighting, so the button stays up while the code stays in view.
                                if (mButtonHideRunnableIsRunning)
                                {
                                    mHandler.removeCallbacks(mButtonHideRunnable);
                                }
                                mHandler.postDelayed(mButtonHideRunnable, 2000);
                                mButtonHideRunnableIsRunning = true;
                            }
                        }
                    }

                    @Override
                    public void onCodeNotFound()
                    {

                    }
                }));

        // The touch listener is set only after binding, so mCamera is non-null whenever focus
        // runs.
        mCamera = provider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
        mPreviewView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // ACTION_DOWN returns true so the rest of the gesture is delivered. ACTION_UP calls
        // performClick so accessibility click handling still fires, then returns false.
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // The marker is placed on the root view 280 pixels below the touch point, while
                // focus uses the raw preview coordinates.
                markFocusPoint(mRootView, event.getX(), event.getY() + 280.0F, 100);
                focus(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                view.performClick();
                return false;

            default:
                return false;
        }
        return true;
    }

    /**
     * A single metering point at the touch is used for autofocus, auto exposure and auto white
     * balance together.
     */
    public void focus(float x, float y)
    {
        CameraControl control   = mCamera.getCameraControl();
        MeteringPoint point     = mPreviewView.getMeteringPointFactory().createPoint(x, y);
        FocusMeteringAction action  = new FocusMeteringAction
                .Builder(point, FocusMeteringAction.FLAG_AF)
                .addPoint(point, FocusMeteringAction.FLAG_AE)
                .addPoint(point, FocusMeteringAction.FLAG_AWB)
                .build();

        control.startFocusAndMetering(action);
    }

    /**
     * Fades the focus marker from alpha/100 down to transparent over 500 ms, then hides it. With
     * alpha 100 the marker starts fully opaque; with 50 it would start at half opacity.
     */
    public void markFocusPoint(View view, float x, float y, int alpha)
    {
        ImageView focusMarker       = view.findViewById(R.id.focus_marker);
        focusMarker.setVisibility(View.VISIBLE);
        focusMarker.setX(x);
        focusMarker.setY(y);

        ValueAnimator animator  = ValueAnimator.ofInt(alpha, 0)
                .setDuration(500);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Integer value = (Integer) animation.getAnimatedValue();

                // Hiding is posted rather than done at once, so the final setAlpha below still
                // runs first within this update.
                if (value == 0)
                {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            focusMarker.setVisibility(View.GONE);
                            mIsAnimating = false;
                        }
                    }, 0);
                }
                focusMarker.setAlpha(value / 100f);
            }
        });
        AnimatorSet set         = new AnimatorSet();
        set.play(animator);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();

        mIsAnimating            = true;
    }
}
