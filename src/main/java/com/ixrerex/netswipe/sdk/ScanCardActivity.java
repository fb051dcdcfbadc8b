/*
 * Runs the card-scanning screen. It builds the layout and action panel from intent extras, and
 * starts a ScanThread when the preview surface exists. It opens and configures the shared camera
 * for preview size, NV21 format, focus mode and torch, and feeds it a reused preview buffer. It
 * also handles rotation of icons and overlay, the error panel, sliding bars and flash toggling.
 * The static camera and flashOn fields are shared by every instance and outlive restartActivity.
 * surfaceCreated and onResume start scanning, while onPause interrupts the thread and releases the
 * camera. convertYUV420_NV21toRGB8888 turns a preview frame into ARGB pixels.
 */
package com.ixrerex.netswipe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.DeviceOrientation;
import com.ixrerex.netswipe.sdk.enums.LockMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanCardActivity extends BaseActivity implements SurfaceHolder.Callback
{
   static int defaultPreviewWidth = 640;

   static int defaultPreviewHeight = 480;

   public static final String EXTRA_CUSTOM_KEY_IN_ICON = "com.ixrerex.sdk.EXTRA_CUSTOM_KEY_IN_ICON";

   public static final String EXTRA_CUSTOM_FLASH_ON_ICON = "com.ixrerex.sdk.EXTRA_CUSTOM_FLASH_ON_ICON";

   public static final String EXTRA_CUSTOM_FLASH_OFF_ICON = "com.ixrerex.sdk.EXTRA_CUSTOM_FLASH_OFF_ICON";

   public static final String EXTRA_CUSTOM_CAMERA_CHOOSER_ICON = "com.ixrerex.sdk.EXTRA_CUSTOM_CAMERA_CHOOSER_ICON";

   public static final String EXTRA_CUSTOM_OVERFLOW_ICON = "com.ixrerex.sdk.EXTRA_CUSTOM_OVERFLOW_ICON";

   public static final String EXTRA_CUSTOM_VIBRATE = "com.ixrerex.sdk.EXTRA_CUSTOM_VIBRATE";

   public static final String EXTRA_CUSTOM_PLAY_SOUND = "com.ixrerex.sdk.EXTRA_CUSTOM_PLAY_SOUND";

   public static final String EXTRA_CUSTOM_GLOWING_FLASH_COLOR = "com.ixrerex.sdk.EXTRA_CUSTOM_GLOWING_FLASH_COLOR";

   /**
    * Created in onCreate and used to post UI work, such as hiding the bars and pseudo rotation, so
    * it runs after the current call returns.
    */
   Handler handler;

   private SurfaceHolder surfaceHolder;

   /**
    * Stays null until openCamera picks a size; rotateViews returns early while it is null.
    */
   Size previewSize = null;

   /**
    * True only when openCamera chose FOCUS_MODE_AUTO; the continuous modes set it false, and
    * stopScanning calls cancelAutoFocus only when it is true.
    */
   boolean autoFocusSupported = false;

   boolean isFocusing = false;

   boolean isCameraReady = false;

   /**
    * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts a new ScanThread only
    * when it is true, because surfaceCreated does that itself the first time.
    */
   private boolean surfaceReady = false;

   boolean isInForeground = false;

   long lastFocusTime = 0;

   long lastFrameTime = 0;

   /* rotation-stuff */
   OrientationEventListener orientationListener;

   /**
    * Gates orientationListener.enable() in onResume and openCamera; it starts false and is not
    * changed in the code shown here.
    */
   boolean orientationEnabled = false;

   /**
    * Every view that rotateViews animates: the shown card brand logos, the action panel image, the
    * first left-panel child and the single right-panel child.
    */
   private ArrayList<View> iconViews;

   private com.ixrerex.netswipe.sdk.ui.RotatableImageView rotatingIndicator;

   com.ixrerex.netswipe.sdk.ui.RotatableLinearLayout cardFrame;

   ImageView watermark;

   /* ui and others */
   com.ixrerex.netswipe.sdk.ui.CornerOverlayLayout cardOverlay;

   com.ixrerex.netswipe.sdk.ui.DimOverlayView cardGuide;

   com.ixrerex.netswipe.sdk.ui.RotatableLinearLayout cornerFrame;

   private com.ixrerex.netswipe.sdk.ui.RotatableImageView bottomIndicator;

   private com.ixrerex.netswipe.sdk.ui.RotatableTextView hintView;

   private com.ixrerex.netswipe.sdk.ui.ErrorView errorView = null;

   boolean activityReady = false;

   TranslateAnimation slideAnimation;

   com.ixrerex.netswipe.sdk.ui.ActionPanel actionBar;

   com.ixrerex.netswipe.sdk.ui.ToolbarItem flashOnItem;

   private com.ixrerex.netswipe.sdk.ui.ToolbarItem flashOffItem;

   /**
    * Read from EXTRA_CUSTOM_GLOWING_FLASH_COLOR with 0 as the default and handed to the action
    * panel as its glow colour.
    */
   private int glowingFlashColor;

   /* camera preview and splash animation */
   com.ixrerex.netswipe.sdk.ui.OverlayImageView previewSurface;

   View previewContainer;

   private Camera.Parameters cameraParameters;

   /**
    * Starts true and is not changed in the code shown here.
    */
   boolean showPreview = true;

   ImageView logoView;

   /* helpers */
   static Camera camera;

   com.ixrerex.netswipe.sdk.ocr.OcrClient ocrEngine;

   Bitmap cachedBitmap;

   private boolean keyInEnabled;

   /* sensor */
   com.ixrerex.netswipe.sdk.util.MovementDetector sensorHelper;

   /**
    * Preview frame buffer handed to the camera; obtainPreviewBuffer allocates it only while it is
    * null, so later openCamera calls reuse the same array.
    */
   byte[] previewBuffer;

   /**
    * Created and started in onCreate only when the device has a flash; it is paused while the
    * torch is on.
    */
   PeriodicScanThread periodicScanThread;

   /* background thread */
   private ScanThread scanThread;

   /* flash */
   static volatile boolean flashOn = false;

   boolean vibrateEnabled;

   /**
    * -1 when the intent carries no EXTRA_CUSTOM_PLAY_SOUND value.
    */
   int playSoundId;

   /**
    * Build.MODEL values for which openCamera skips both continuous focus modes and uses
    * FOCUS_MODE_AUTO if that mode is offered.
    */
   private static String[] problematicModels =
   { "GT-I9100", "SPH-D710", "SGH-T989", "SCH-I605", "SAMSUNG-SGH-I727", "GT-I9100G", "SAMSUNG-SGH-I777",
         "SPH-D710BST", "GT-I9100P", "GT-I9100T", "SGH-S959G", "SGH-T989D", "SGH-I727R", "GT-I9100M", "SPH-D710VMUB",
         "SAMSUNG-SGH-T989", "SGH-I757M", "SGH-I777", "SAMSUNG-SGH-I717", "SGH-T879", "SGH-I717M", "SGH-I717R",
         "GT-N7000", "GT-N7005" };

   OnPreDrawListener preDrawListener = new ScanCardPreDrawListener(this);

   /* Broadcasts */
   private BroadcastReceiver scanReceiver = new ScanCardReceiver(this);

   // AutoFocusCallback
   Camera.AutoFocusCallback autoFocusCallback = new ScanAutoFocusListener(this);

   private Camera.PreviewCallback previewCallback = new ScanPreviewCallback(this);

   private OnClickListener keyInClickListener = new KeyInClickListener(this);

   private OnClickListener cameraChooserClickListener = new CameraSwitchListener(this);

   private OnClickListener flashOnClickListener = new ScanCardEnableListener(this);

   private OnClickListener flashOffClickListener = new ScanCardDisableListener(this);

   private OnClickListener scanAgainClickListener = new ScanCardRetryListener(this);

   private OnTouchListener cardTouchListener = new ScanCardFocusTouchListener(this);

   /**
    * Only setFlashParams calls this, and only after it has set a torch or flash-on mode.
    */
   private static void setTorchState(boolean on)
   {
      flashOn = on;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      handler = new Handler();
      // Cleared until the view is ready; while it is false, handleError stores errors instead of
      // showing them.
      activityReady = false;

      keyInEnabled = getIntent().getBooleanExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", false);
      RelativeLayout layout = com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.buildCardEntryView(this, supportedCreditCardTypes, keyInEnabled);
      // On tablets the card layout is wrapped in a centred overlay; its height is the max width,
      // or 4/3 of it on large screens, so a max width of 600 gives a height of 800.
      if (orientationManager.isTablet())
      {
         int layoutHeight = com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.getMaxWidth();
         if(com.ixrerex.netswipe.sdk.util.DisplayUtils.isLargeScreen(this))
         {
        	 layoutHeight = com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.getMaxWidth() * 4 / 3;
         }
         layout = com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.wrapInCenteredOverlay(layout, com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.getMaxWidth(), layoutHeight);
      }
      setContentView(layout);

      // collect all icons for rotation
      iconViews = new ArrayList<View>();
      // A brand with no matching case leaves imageView null and is skipped, so iconViews only
      // holds logos that exist in the layout.
      for (CreditCardType ccType : supportedCreditCardTypes)
      {
         ImageView imageView = null;
         switch (ccType)
         {
         case VISA:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.VISA_ID);
            break;
         case MASTER_CARD:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.MASTER_CARD_ID);
            break;
         case DINERS_CLUB:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.DINERS_ID);
            break;
         case DISCOVER:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.DISCOVER_ID);
            break;
         case AMERICAN_EXPRESS:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.AMEX_ID);
            break;
         case CHINA_UNIONPAY:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.UNIONPAY_ID);
            break;
         case JCB:
            imageView = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.JCB_ID);
            break;
         }

         if (imageView != null)
         {
            iconViews.add(imageView);
         }
      }

      // Each custom icon extra falls back to the built-in bitmap when the intent does not carry
      // it.
      Bitmap keyInIcon = getIntent().getParcelableExtra(EXTRA_CUSTOM_KEY_IN_ICON);
      if (keyInIcon == null)
      {
         keyInIcon = com.ixrerex.netswipe.sdk.ui.DrawableResources.getBitmap(com.ixrerex.netswipe.sdk.ui.DrawableResources.KEY_IN_ICON);
      }

      Bitmap flashOnIcon = getIntent().getParcelableExtra(EXTRA_CUSTOM_FLASH_ON_ICON);
      if (flashOnIcon == null)
      {
         flashOnIcon = com.ixrerex.netswipe.sdk.ui.DrawableResources.getBitmap(com.ixrerex.netswipe.sdk.ui.DrawableResources.FLASH_ON_ICON);
      }

      Bitmap flashOffIcon = getIntent().getParcelableExtra(EXTRA_CUSTOM_FLASH_OFF_ICON);
      if (flashOffIcon == null)
      {
         flashOffIcon = com.ixrerex.netswipe.sdk.ui.DrawableResources.getBitmap(com.ixrerex.netswipe.sdk.ui.DrawableResources.FLASH_OFF_ICON);
      }

      Bitmap chooserIcon = getIntent().getParcelableExtra(EXTRA_CUSTOM_CAMERA_CHOOSER_ICON);
      if (chooserIcon == null)
      {
         chooserIcon = com.ixrerex.netswipe.sdk.ui.DrawableResources.getBitmap(com.ixrerex.netswipe.sdk.ui.DrawableResources.CAMERA_CHOOSER_ICON);
      }

      Bitmap overflowIcon = getIntent().getParcelableExtra(EXTRA_CUSTOM_OVERFLOW_ICON);
      if (overflowIcon == null)
      {
         overflowIcon = com.ixrerex.netswipe.sdk.ui.DrawableResources.getBitmap(com.ixrerex.netswipe.sdk.ui.DrawableResources.OVERFLOW_ICON);
      }

      // Vibration is off unless the extra asks for it.
      vibrateEnabled = getIntent().getBooleanExtra(EXTRA_CUSTOM_VIBRATE, false);
      playSoundId = getIntent().getIntExtra(EXTRA_CUSTOM_PLAY_SOUND, -1);
      glowingFlashColor = getIntent().getIntExtra(EXTRA_CUSTOM_GLOWING_FLASH_COLOR, 0);

      /* setup action bar */
      actionBar = new com.ixrerex.netswipe.sdk.ui.ActionPanel((RelativeLayout) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.ROOT_ID), com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.getDensity());
      actionBar.setGradient(customActionBarGradientColors, Orientation.TOP_BOTTOM);
      actionBar.setBarColor(customActionBarBorderColor);
      actionBar.setMenuColor(customActionBarOverflowColor);
      actionBar.setImage(customActionBarIcon);
      actionBar.setTextColor(customActionBarTextColor);
      actionBar.setTitle(com.ixrerex.netswipe.sdk.ui.NetswipeStrings.getString(this, "app_title"));
      actionBar.setMoreImage(overflowIcon);
      actionBar.setGlowColor(glowingFlashColor);

      // add flash button if available
      if (com.ixrerex.netswipe.sdk.util.CameraHelper.hasFlashFeature(this))
      {
         // The flash-on item starts enabled and the flash-off item starts disabled; setFlashState
         // and openCamera swap these two states to show the torch state.
         flashOnItem = actionBar.addEntry(com.ixrerex.netswipe.sdk.ui.NetswipeStrings.getString(this, "flash_on_description"), new com.ixrerex.netswipe.sdk.ui.ToolbarItem(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.FLASH_ON_ITEM_ID, flashOnIcon, flashOnClickListener, true, true));
         flashOffItem = actionBar.addEntry(com.ixrerex.netswipe.sdk.ui.NetswipeStrings.getString(this, "flash_off_description"), new com.ixrerex.netswipe.sdk.ui.ToolbarItem(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.FLASH_OFF_ITEM_ID, flashOffIcon, flashOffClickListener, false, false));

         periodicScanThread = new PeriodicScanThread(this);
         periodicScanThread.start();
      }

      // add key in button
      if (keyInEnabled)
      {
         // The key-in entry shares keyInClickListener with the error panel's key-in button.
         actionBar.addEntry(com.ixrerex.netswipe.sdk.ui.NetswipeStrings.getString(this, "enter_card_details_manual_entry"), new com.ixrerex.netswipe.sdk.ui.ToolbarItem(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.KEY_IN_ITEM_ID, keyInIcon, keyInClickListener, true, false));
      }

      // add camera chooser if available
      if (com.ixrerex.netswipe.sdk.util.CameraHelper.getCameraCount(this) > 1)
      {
         actionBar.addEntry(com.ixrerex.netswipe.sdk.ui.NetswipeStrings.getString(this, "camera"), new com.ixrerex.netswipe.sdk.ui.ToolbarItem(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CAMERA_ITEM_ID, chooserIcon, cameraChooserClickListener, true, false));
      }

      // rebuild action panel
      actionBar.rebuildEntries();

      // get all views to rotate in right panel
      if (actionBar.getImageView() != null)
      {
         iconViews.add(actionBar.getImageView());
      }
      if (actionBar.getLeftPanel() != null)
      {
         RelativeLayout leftLayout = actionBar.getLeftPanel();
         // The left panel's first child always rotates; only when it has exactly two children is
         // the second taken as the rotating indicator and turned with setAngle instead.
         if (leftLayout.getChildCount() > 0)
         {
            iconViews.add(leftLayout.getChildAt(0));
         }
         if (leftLayout.getChildCount() == 2)
         {
            rotatingIndicator = (com.ixrerex.netswipe.sdk.ui.RotatableImageView) leftLayout.getChildAt(1);
         }
      }
      if (actionBar.getRightPanel() != null)
      {
         RelativeLayout rightLayout = actionBar.getRightPanel();
         // The right panel's child is added only when it is the sole child.
         if (rightLayout.getChildCount() == 1)
         {
            iconViews.add(rightLayout.getChildAt(0));
         }
      }
      if (actionBar.getEntryLayout() != null)
      {
         cardFrame = actionBar.getEntryLayout();
      }

      /* setup the preview container */
      previewContainer = findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.ROOT_ID);
      watermark = (ImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_PREVIEW_ID);

      /* setup overlay and corners */
      cardOverlay = (com.ixrerex.netswipe.sdk.ui.CornerOverlayLayout) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_FRAME_ID);
      cardOverlay.setOnTouchListener(cardTouchListener);
      cornerFrame = (com.ixrerex.netswipe.sdk.ui.RotatableLinearLayout) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_HINT_ID);
      bottomIndicator = (com.ixrerex.netswipe.sdk.ui.RotatableImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_ICON_ID);
      hintView = (com.ixrerex.netswipe.sdk.ui.RotatableTextView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_HINT_TEXT_ID);

      /* setup the error popup */
      errorView = (com.ixrerex.netswipe.sdk.ui.ErrorView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.PANEL_ID);
      errorView.setScanAgainButtonOnClickListener(scanAgainClickListener);
      if (keyInEnabled)
      {
         errorView.setKeyInButtonOnClickListener(keyInClickListener);
      }

      /** build card guide **/
      cardGuide = (com.ixrerex.netswipe.sdk.ui.DimOverlayView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.OVERLAY_ID);
      cardGuide.attach(cardOverlay, com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.getDensity());

      // register Broadcast receiver
      IntentFilter intentFilter = new IntentFilter();
      // The receiver listens for the finish and show-success actions; onDestroy unregisters it.
      intentFilter.addAction("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY");
      intentFilter.addAction("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_START");
      com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper.getInstance(this).registerReceiver(scanReceiver, intentFilter);

      // An error intent passed in by the caller is re-sent as a local broadcast so the registered
      // receivers get it.
      Intent previewErrorIntent = getIntent().getParcelableExtra("com.ixrerex.sdk.DATA_PRE_VIEW_ERROR_INTENT");
      if (previewErrorIntent != null)
      {
         com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper.getInstance(this).sendBroadcast(previewErrorIntent);
      }

      previewSurface = (com.ixrerex.netswipe.sdk.ui.OverlayImageView) findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_FRAME_VIEW_ID);
      surfaceHolder = previewSurface.getHolder();
      // Registering the callback means surfaceCreated will start the ScanThread once the surface
      // exists.
      surfaceHolder.addCallback(this); // --> call surfaceCreated
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      previewSurface.setBackgroundColor(Color.BLACK);
      // The corner overlay stays hidden until later code makes it visible.
      cardOverlay.setVisibility(View.INVISIBLE);

      // hide the system bars
      if (orientationManager.isLockMode(LockMode.NATIVE) && orientationManager.hasSystemBars()
            && !orientationManager.isTablet())
      {
         // Posted, not run at once, so the bars are hidden after onCreate has finished setting up
         // the views.
         handler.post(new HideBarsTask(this));
      }

      previewSurface.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

      previewSurface.requestFocus();
      previewSurface.setFocusableInTouchMode(true);
      previewSurface.setFocusable(true);

      orientationListener = new ScanCardOrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);
      // The logo animation starts for portrait; a null result keeps logoView and slideAnimation
      // unchanged.
      Pair<ImageView, TranslateAnimation> logoAndAnimation = com.ixrerex.netswipe.sdk.util.ViewAnimator.animateLogo(this, DeviceOrientation.PORTRAIT, slideAnimation);
      if (logoAndAnimation != null)
      {
         logoView = logoAndAnimation.first;
         slideAnimation = logoAndAnimation.second;
      }

      // Only on phones does a touch on the preview container toggle the bars.
      if (!orientationManager.isTablet())
      {
         previewContainer.setOnTouchListener(new BarsToggleTouchListener(this));
      }

      // configure the movement sensor helper
      sensorHelper = new com.ixrerex.netswipe.sdk.util.MovementDetector((android.hardware.SensorManager) getSystemService(Context.SENSOR_SERVICE));
   }

   @Override
   protected void onResume()
   {
      if (orientationEnabled)
      {
         orientationListener.enable();
      }
      // restart scanning if the surface is already there
      if (surfaceReady)
      {
         // Scanning is only restarted here when the surface survived the pause; otherwise
         // surfaceCreated starts the thread.
         scanThread = new ScanThread(this);
         scanThread.start();
      }

      super.onResume();
   }

   @Override
   protected void onPause()
   {
      // The listener is disabled first so no rotation runs while the camera is being released.
      orientationListener.disable();

      if (scanThread != null)
      {
         scanThread.interrupt();
      }
      // The camera is released on every pause so it is free for other apps; the static field is
      // then null and openCamera must open it again.
      releaseCamera();

      super.onPause();
   }

   @Override
   protected void onDestroy()
   {
      // unregister BroadcastReceiver
      com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper.getInstance(ScanCardActivity.this).unregisterReceiver(scanReceiver);

      // onDestroy calls cancel on slideAnimation directly, so that field must hold an animation by
      // this point.
      slideAnimation.cancel();

      if (sensorHelper != null)
      {
         sensorHelper.unregister();
         sensorHelper = null;
      }

      // free resources
      previewSurface.clearOverlay();
      // The cached bitmap is erased if mutable, then recycled and dropped, so it is never recycled
      // twice.
      if (cachedBitmap != null && !cachedBitmap.isRecycled())
      {
         if (cachedBitmap.isMutable())
         {
            cachedBitmap.eraseColor(Color.BLACK);
         }
         cachedBitmap.recycle();
         cachedBitmap = null;
      }

      if (periodicScanThread != null)
      {
         periodicScanThread.interrupt();
      }

      if (ocrEngine != null)
      {
         ocrEngine.clearFrames();
      }

      // Dropping the buffer makes obtainPreviewBuffer allocate a new one on the next openCamera.
      previewBuffer = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      // The camera is released before the cancel broadcast is sent and the activity finishes.
      releaseCamera();
      com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SDK_CANCELED"));
      cleanImages = true;
      activityStopIntended = true;
      finish();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // The menu key opens or closes the action panel menu and is consumed; other keys go to the
      // default handling.
      if (keyCode == KeyEvent.KEYCODE_MENU)
      {
         actionBar.toggleMenu();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      // Any configuration change restarts the activity instead of relaying out the views in place.
      super.onConfigurationChanged(newConfig);

      activityStopIntended = true;
      restartActivity();
   }

   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
   {
   }

   public void surfaceDestroyed(SurfaceHolder holder)
   {
      surfaceReady = false;
   }

   public void surfaceCreated(SurfaceHolder holder)
   {
      // Each new surface starts a fresh ScanThread and broadcasts that scanning has started.
      surfaceReady = true;
      scanThread = new ScanThread(this);
      scanThread.start();

      com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_STARTED"));
   }

   /**
    * Converts an NV21 frame, a full Y plane followed by interleaved V,U pairs, into ARGB pixels.
    * Each step handles a 2x2 block sharing one V,U pair. data needs width*height*3/2 bytes, and
    * width and height should be even.
    */
   public static int[] convertYUV420_NV21toRGB8888(byte[] data, int width, int height)
   {
      int size = width * height;
      int offset = size;
      int[] pixels = new int[size];
      int u, v, y1, y2, y3, y4;

      // i percorre os Y and the final pixels
      // k percorre os pixles U e V
      for (int i = 0, k = 0; i < size; i += 2, k += 2)
      {
         y1 = data[i] & 0xff;
         y2 = data[i + 1] & 0xff;
         y3 = data[width + i] & 0xff;
         y4 = data[width + i + 1] & 0xff;

         // V comes before U in each pair, which is the NV21 order, and both are centred by
         // subtracting 128.
         v = data[offset + k] & 0xff;
         u = data[offset + k + 1] & 0xff;
         v = v - 128;
         u = u - 128;

         pixels[i] = yuvToRgb(y1, v, u);
         pixels[i + 1] = yuvToRgb(y2, v, u);
         pixels[width + i] = yuvToRgb(y3, v, u);
         pixels[width + i + 1] = yuvToRgb(y4, v, u);

         // When i+2 reaches the end of a row, i jumps one more row, because the row below was
         // already written as y3 and y4. With width 4 and i = 2, i becomes 8, the start of row 2.
         if (i != 0 && (i + 2) % width == 0)
         {
            i += width;
         }
      }

      return pixels;
   }

   /**
    * Uses the standard full-range YUV to RGB factors and clamps each channel to 0..255. For y=100,
    * v=20, u=-10: r=100+28=128, g=100-(int)10.84=90, b=100+(int)(-17.72)=83.
    */
   private static int yuvToRgb(int y, int v, int u)
   {
      int r, g, b;

      r = y + (int) (1.402f * v);
      g = y - (int) (0.344f * u + 0.714f * v);
      b = y + (int) (1.772f * u);
      r = r > 255 ? 255 : r < 0 ? 0 : r;
      g = g > 255 ? 255 : g < 0 ? 0 : g;
      b = b > 255 ? 255 : b < 0 ? 0 : b;
      // Alpha is forced to 0xff, so the result is an opaque ARGB_8888 pixel.
      return 0xff000000 | (r << 16) | (g << 8) | b;
   }

   @Override
   protected void handleError(String errorText, boolean allowRetry)
   {
      // Before the view is ready, the error is stored in the inherited pending fields instead of
      // being shown.
      if (activityReady)
      {
         showErrorView(errorText, allowRetry);
      }
      else
      {
         pendingErrorText = errorText;
         pendingErrorAllowRetry = allowRetry;
      }
   }

   final void showErrorView(String errorText, boolean allowRetry)
   {
      logoView.clearAnimation();

      // If the panel is already visible, the new text and retry flag are ignored, so the first
      // error stays on screen.
      if (errorView.getVisibility() == View.GONE)
      {
         errorView.getErrorTextView().setText(errorText);
         // The rescan button is shown only when retry is allowed, and the done button only when it
         // is not.
         errorView.setRescanAndDoneVisible(allowRetry, !allowRetry);
         errorView.setVisibility(View.VISIBLE);
      }
   }

   protected void closeErrorView()
   {
      if (errorView.getVisibility() == View.VISIBLE)
      {
         errorView.setVisibility(View.GONE);
      }
   }

   final void restartActivity()
   {
      Intent i = getIntent();
      // The same intent is started again with no animation, then this instance finishes;
      // overridePendingTransition(0, 0) also suppresses the exit transition.
      i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      activityStopIntended = true;
      startActivity(i);
      finish();
      overridePendingTransition(0, 0);
   }

   /** rotates all icons, hintView and bottomIndicator **/
   void rotateViews(DeviceOrientation rotatedTo)
   {
      // don't rotate if we cannot find a matching size
      if (previewSize == null)
      {
         return;
      }

      // do direct rotation
      com.ixrerex.netswipe.sdk.util.ViewAnimator.rotateOverlay(cornerFrame, bottomIndicator, hintView, cardOverlay, previewSurface, orientationManager.getOrientation());

      // ... and rebuild the card guide
      cardGuide.attach(cardOverlay, com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.getDensity());

      // animate the view rotation (all imageViews, include those, that are part
      // of the top-panel)
      for (int i = 0; i < iconViews.size(); i++)
      {
         // Each icon is animated between rotatedTo's angle and the current orientation's angle,
         // with 500 as the last argument.
         com.ixrerex.netswipe.sdk.util.ViewAnimator.rotateView(iconViews.get(i), rotatedTo.getAngle(), orientationManager.getOrientation().getAngle(), 500);
      }

      // rotate progress bar
      if (rotatingIndicator != null)
      {
         rotatingIndicator.setAngle(orientationManager.getOrientation().getAngle());
      }

      // translate the card frame
      com.ixrerex.netswipe.sdk.util.ViewAnimator.moveCardFrame(orientationManager.getOrientation().getAngle(), cardFrame);

      // also rotate logo
      Pair<ImageView, TranslateAnimation> logoAndAnimation = com.ixrerex.netswipe.sdk.util.ViewAnimator.animateLogo(this, orientationManager.getOrientation(), slideAnimation);
      if (logoAndAnimation != null)
      {
         logoView = logoAndAnimation.first;
         slideAnimation = logoAndAnimation.second;
      }
   }

   final void openCamera()
   {
      if (camera == null)
      {
         // The chosen camera is read from the "data" preferences under "camera", defaulting to the
         // back camera.
         int preferredCamera = getSharedPreferences("data", Context.MODE_PRIVATE).getInt("camera", Camera.CameraInfo.CAMERA_FACING_BACK);
         camera = com.ixrerex.netswipe.sdk.util.CameraHelper.openCamera(preferredCamera);
      }

      // If no camera could be opened, scanning is stopped without the success line and the user
      // sees a toast.
      if (camera == null)
      {
         stopScanning(false);
         Toast.makeText(this, com.ixrerex.netswipe.sdk.ui.NetswipeStrings.getString(this, "no_camera"), Toast.LENGTH_LONG).show();
         return;
      }
      // the right display orientation is important in buffer calculation
      camera.setDisplayOrientation(computeDisplayOrientation());

      cameraParameters = camera.getParameters();
      // choose a preview size for the container size
      previewSize = com.ixrerex.netswipe.sdk.util.CameraHelper.chooseSize(
            camera, camera.new Size(previewContainer.getWidth(),
                  previewContainer.getHeight()), orientationManager.isTablet()
                  || orientationManager.isLockMode(LockMode.PSEUDO));
      cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
      previewSurface.requestLayout();

      List<Integer> supportedPreviewFormats = cameraParameters.getSupportedPreviewFormats();
      // NV21 is set only when the camera lists it; otherwise the camera keeps its default format.
      if (supportedPreviewFormats != null && supportedPreviewFormats.contains(ImageFormat.NV21))
      {
         cameraParameters.setPreviewFormat(ImageFormat.NV21);
      }

      boolean problematicDevice = Arrays.asList(problematicModels).contains(Build.MODEL);

      // Focus is chosen in this order: continuous picture, continuous video, then auto. If none
      // applies, the focus mode is left unchanged and autoFocusSupported keeps its previous value.
      List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
      if (supportedFocusModes != null)
      {
         if (!problematicDevice && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
         {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            autoFocusSupported = false;
         }
         else if (!problematicDevice && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
         {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            autoFocusSupported = false;
         }
         else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
         {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            autoFocusSupported = true;
         }
      }

      // configure camera
      camera.setParameters(cameraParameters);

      // A failure to attach the preview display is swallowed, so the callback and buffer are still
      // set up below.
      try
      {
         camera.setPreviewDisplay(surfaceHolder);
         camera.startPreview();
      }
      catch (IOException e)
      {
         // ignored
      }

      // With setPreviewCallbackWithBuffer, frames are only delivered into buffers given by
      // addCallbackBuffer, which obtainPreviewBuffer does next.
      camera.setPreviewCallbackWithBuffer(previewCallback);
      previewBuffer = obtainPreviewBuffer(previewBuffer, previewSize, camera);

      if (orientationEnabled)
      {
         orientationListener.enable();
      }

      // restore flash state, if available
      if (com.ixrerex.netswipe.sdk.util.CameraHelper.hasFlashFeature(this))
      {
         if (com.ixrerex.netswipe.sdk.util.CameraHelper.supportsTorch(camera))
         {
            // The torch is turned back on if the flash-off item was enabled, meaning the torch was
            // on, or if the static flashOn is still true.
            if (flashOffItem.isEnabled() || flashOn)
            {
               setFlashState(true);
            }
            else
            {
               // Otherwise the items are reset to the flash-off state and the panel is rebuilt,
               // and the card frame is reset to angle 0 in pseudo lock mode.
               flashOnItem.setEnabled(true);
               flashOffItem.setEnabled(false);
               if (orientationManager.isLockMode(LockMode.PSEUDO))
               {
                  com.ixrerex.netswipe.sdk.util.ViewAnimator.moveCardFrame(0, cardFrame);
               }
               actionBar.rebuildEntries();
               handler.post(new PseudoRotationTask(this));
            }
            // periodicScanThread exists only when the flash feature is present, the same condition
            // checked above. It stays paused while the restored torch is on.
            periodicScanThread.setPaused(flashOffItem.isEnabled());
         }
         else
         {
            // Without torch support both flash items are disabled.
            flashOnItem.setEnabled(false);
            flashOffItem.setEnabled(false);
            actionBar.rebuildEntries();
         }
      }
   }

   /**
    * Computes the camera display orientation in degrees from the current orientation and the camera's mounting
    * orientation. Front facing cameras are mirrored.
    */
   private int computeDisplayOrientation()
   {
      // Returns the degrees for setDisplayOrientation, in the range 0..359.
      int currentAngle = orientationManager.getOrientation().getAngle();
      // When the natural orientation is landscape, the angle is shifted back by 90 before it is
      // combined with the camera mounting angle.
      currentAngle = (orientationManager.getNaturalOrientation() == Configuration.ORIENTATION_LANDSCAPE) ? currentAngle - 90 : currentAngle;

      if (com.ixrerex.netswipe.sdk.util.CameraHelper.frontFacing)
      {
         // Front camera: with a mounting angle of 270 and a current angle of 0, (360 - 270 % 360)
         // % 360 = 90; the extra negation undoes the mirror.
         currentAngle = (360 - ((com.ixrerex.netswipe.sdk.util.CameraHelper.orientation + currentAngle) % 360)) % 360;
      }
      else
      {
         // Back camera: with a mounting angle of 90 and a current angle of 0, (90 - 0 + 360) % 360
         // = 90; adding 360 keeps the result non-negative.
         currentAngle = (com.ixrerex.netswipe.sdk.util.CameraHelper.orientation - currentAngle + 360) % 360;
      }
      return currentAngle;
   }

   final void setFlashState(boolean enable)
   {
      // Without a flash the items were never created, so this returns before touching them.
      if (!com.ixrerex.netswipe.sdk.util.CameraHelper.hasFlashFeature(this))
      {
         return;
      }

      actionBar.setMenuVisible(false);

      // Any failure while writing the camera parameters is swallowed; the items below are still
      // swapped to the requested state.
      try
      {
         setFlashParams(enable);
      }
      catch (Exception ex)
      {
         /* ignored */
      }

      flashOnItem.setEnabled(!enable);
      flashOffItem.setEnabled(enable);
      actionBar.rebuildEntries();

      // animate translation for non-native rotations
      if (orientationManager.isLockMode(LockMode.PSEUDO))
      {
         DeviceOrientation currentOrientation = orientationManager.getOrientation();
         com.ixrerex.netswipe.sdk.util.ViewAnimator.moveCardFrame(currentOrientation.getAngle(), cardFrame);
         if (actionBar.getLeftPanel() != null && actionBar.getLeftPanel().getChildCount() != 0)
         {
            com.ixrerex.netswipe.sdk.util.ViewAnimator.rotateViewImmediately(actionBar.getLeftPanel().getChildAt(0), currentOrientation.getAngle(),
                  currentOrientation.getAngle());
         }
         if (actionBar.getRightPanel() != null && actionBar.getRightPanel().getChildCount() != 0)
         {
            com.ixrerex.netswipe.sdk.util.ViewAnimator.rotateViewImmediately(actionBar.getRightPanel().getChildAt(0), currentOrientation.getAngle(),
                  currentOrientation.getAngle());
         }
      }

      // pause the periodic thread while the flash is on
      if (periodicScanThread != null)
      {
         periodicScanThread.setPaused(enable);
      }
   }

   /**
    * NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes. An
    * existing buffer is reused whatever its size; the buffer is queued only when a camera is
    * given.
    */
   byte[] obtainPreviewBuffer(byte[] existingBuffer, Size previewSize, android.hardware.Camera camera)
   {
      byte[] buffer = existingBuffer;

      if (buffer == null)
      {
         buffer = new byte[previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
      }

      if (camera != null)
      {
         camera.addCallbackBuffer(buffer);
      }

      return buffer;
   }

   /**
    * Stops the camera preview and switches the flash off. If successful == true, the success line is shown.
    * 
    * @param successful whether the success line is shown
    */
   final void stopScanning(boolean successful)
   {
      // Clearing activityReady here means later errors go to the pending fields until the view is
      // marked ready again.
      isFocusing = false;
      activityReady = false;

      // The preview, autofocus, orientation listener and torch are stopped only when a camera
      // exists; the overlay is reset in every case.
      if (camera != null)
      {
         camera.stopPreview();
         if (autoFocusSupported)
         {
            camera.cancelAutoFocus();
         }
         orientationListener.disable();

         setFlashState(false);
      }

      // stopScanning calls cancel on slideAnimation directly, so that field must hold an animation
      // by this point.
      slideAnimation.cancel();

      cardOverlay.setCornerVisibility(false);
      cardOverlay.setStepVisibility(false, false, false, false);
      cardOverlay.setSuccessLineVisibility(successful);
   }

   /**
    * Does nothing when no camera is open, so it is safe to call from onPause and onBackPressed in
    * turn.
    */
   final void releaseCamera()
   {
      if (camera != null)
      {
         orientationListener.disable();
         camera.stopPreview();
         // The preview callback is cleared before release, and the static field is cleared after
         // it, so openCamera opens a new camera.
         camera.setPreviewCallback(null);
         camera.release();
         camera = null;
      }
   }

   /**
    * Showing slides the top bar down from above and the bottom bar up from below. Hiding slides
    * the top bar up out of view and the bottom bar down out of view.
    */
   public void showBars(boolean show)
   {
      final View topBar = findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.TITLE_BAR_ID);
      final View bottomBar = findViewById(com.ixrerex.netswipe.sdk.ui.CardLayoutBuilder.CARD_BRAND_BAR_ID);
      if (show)
      {
         slide(topBar, true, false, View.VISIBLE);
         slide(bottomBar, false, true, View.VISIBLE);
      }
      else
      {
         slide(topBar, true, true, View.INVISIBLE);
         slide(bottomBar, false, false, View.INVISIBLE);
      }
   }

   /**
    * moves the top actionBar and bottom imageView with an animation
    * 
    * @param view the view to animate
    * @param topEdge whether the view sits at the top edge, so it slides out or in above it
    * @param upward whether the view moves up
    * @param visibility visibility handed to the animation listener
    */
   public void slide(View view, boolean topEdge, boolean upward, int visibility)
   {
      Animation slide;

      // Offsets are fractions of the view's own height. With upward true: topEdge true moves 0
      // to -1 (out upward) and false moves 1 to 0. With upward false: topEdge true moves -1 to 0
      // and false moves 0 to 1.
      if (upward)
      {
         slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
               0.0f, TranslateAnimation.RELATIVE_TO_SELF, topEdge ? 0.0f : 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
               topEdge ? -1.0f : 0.0f);
      }
      else
      {
         slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
               0.0f, TranslateAnimation.RELATIVE_TO_SELF, topEdge ? -1.0f : 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
               topEdge ? 0.0f : 1f);
      }

      // Each slide runs for 500 milliseconds; the listener gets the view and the visibility to
      // apply.
      slide.setDuration(500);
      slide.setAnimationListener(new FadeOutAnimationListener(this, view, visibility));
      view.startAnimation(slide);
   }

   /**
    * Does nothing when no camera is open. Torch mode is preferred and flash-on mode is the
    * fallback. If neither is listed, the parameters are written back unchanged and flashOn keeps
    * its value.
    */
   public void setFlashParams(boolean enable)
   {
      if (camera == null)
         return;
      Camera.Parameters p = camera.getParameters();

      final List<String> modes = p.getSupportedFlashModes();
      if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
      {
         p.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
         setTorchState(enable);
      }
      else if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON))
      {
         p.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
         setTorchState(enable);
      }

      camera.setParameters(p);
   }
}
