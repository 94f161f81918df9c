/*
 * Shows the view of an a instance above two ImageButtons, skip and reward, inside a layout
 * centered in the window. onCreate reads orientation and fullscreen flags from the intent extras,
 * scales each size field by screen width over 480, and builds the layouts and buttons. When
 * onFinish reports success, it places and sizes the a view above the buttons and fits the inner
 * layout around both. onComplete sets the completed flag. Skip, reward, back key, onClose and a
 * failed onFinish all go through tryClose, and close reports the completed flag to ab before
 * finishing.
 */
package com.appflood;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.appflood.c.a;
import com.appflood.c.ab;
import com.appflood.c.aq;
import com.appflood.e.c;
import com.appflood.e.p;

import java.util.HashMap;

public class AFVideoActivity extends Activity implements OnClickListener,AFBannerView.a {

   private boolean isPortrait = false;
   private int titleBar = 0;
   /**
    * Sizes in 480px-wide design units; onCreate overwrites them with pixel values, so they must be
    * scaled exactly once.
    */
   private int videoWidth = 400;
   private int videoHeight = 600;
   private RelativeLayout rootLayout;
   private RelativeLayout mMainLayout;
   private a adView;
   /**
    * Pixels per design unit; stays 1.0 if reading the display throws, leaving every size at its
    * design value.
    */
   private float density = 1.0F;
   private int width = 0;
   private ImageButton skipButton;
   private ImageButton rewardButton;
   private int skipWidth = 80;
   private int rewardWidth = 80;
   private int skipHeight = 60;
   private int rewardHeight = 60;
   private int topMargin = 10;
   private int bottomMargin = 10;
   private int extraMargin = 10;
   private boolean completed = false;


   /**
    * Truncates toward zero: at density 1.5, scale(80) is 120 and scale(10) is 15.
    */
   private int scale(int value) {
      return (int)(density * (float)value);
   }


   /**
    * Nulling adView after d() keeps a repeated close from calling d() a second time.
    */
   final void close() {
      if(this.rootLayout != null) {
         this.rootLayout.removeAllViews();
      }

      if(this.adView != null) {
         this.adView.d();
         this.adView = null;
      }

      ab.a().a(false, p.a("type", Integer.valueOf(512)));
      if(this.completed) {
         ab.a().a(false);
      } else {
         ab.a().a(true);
      }
      this.finish();
   }

   /**
    * Closes at once when aq.g() is true; otherwise passes a new ac built on this activity to aq.a
    * and does not close.
    */
   private void tryClose() {
      if(aq.g()) {
         this.close();
      } else {
         aq.a(new ac(this));
      }
   }

   public void onClick() {
   }

   public void onClick(View view) {
      String e = "v  " + view;
      p.a();
      if(view == this.skipButton) {
         this.tryClose();
      } else if(view == this.rewardButton) {
         this.tryClose();
      }

   }

   public void onClose() {
      this.tryClose();
   }

   /**
    * The only place completed becomes true, so close reports it only after this callback.
    */
   public void onComplete() {
      p.d(" ccccccccccccccc ");
      this.completed = true;
      p.a(this.rewardButton, true);
   }


   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      try {
         Bundle extras = this.getIntent().getExtras();
         boolean isFull = true;
         if(extras != null) {
            isFull = extras.getBoolean("isFull");
            this.isPortrait = extras.getBoolean("isPortrait");
            this.titleBar = extras.getInt("titlebar");
         }

         // When c.j is at least 9 the sensor-driven variant of the orientation is requested,
         // otherwise the fixed one.
         if(this.isPortrait) {
            if(c.j >= 9) {
               this.setRequestedOrientation(7);
            } else {
               this.setRequestedOrientation(1);
            }
         } else if(c.j >= 9) {
            this.setRequestedOrientation(6);
         } else {
            this.setRequestedOrientation(0);
         }

         this.requestWindowFeature(1);
         // isFull stays true when the intent has no extras.
         if(isFull) {
            this.getWindow().setFlags(1024, 1024);
         }

         DisplayMetrics metrics = new DisplayMetrics();
         this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         this.getWindow().setBackgroundDrawableResource(17170445);
         // Example: a 720px-wide display gives density 1.5, so the 400x600 video area becomes
         // 600x900.
         this.width = metrics.widthPixels;
         int height = metrics.heightPixels;

         // sizes are designed for a 480px wide screen
         this.density = (float)this.width / 480.0F;
      } catch (Exception ignored) {
      }

      // Runs even if the try block failed partway, using whatever density was reached.
      this.videoWidth = this.scale(this.videoWidth);
      this.videoHeight = this.scale(this.videoHeight);
      this.skipWidth = this.scale(this.skipWidth);
      this.rewardWidth = this.scale(this.rewardWidth);
      this.skipHeight = this.scale(this.skipHeight);
      this.rewardHeight = this.scale(this.rewardHeight);
      this.topMargin = this.scale(this.topMargin);
      this.bottomMargin = this.scale(this.bottomMargin);
      this.extraMargin = this.scale(this.extraMargin);

      this.adView = new a(this);
      this.adView.a(15);
      this.adView.a(this);
      this.adView.a(this.videoWidth, this.videoHeight, 7);
      this.rootLayout = new RelativeLayout(this);
      this.mMainLayout = new RelativeLayout(this);
      this.mMainLayout.setId(8755);
      // Wraps its content and is centered in the root; onFinish later sets its exact width and
      // height.
      LayoutParams mainParams = new LayoutParams(-2, -2);
      mainParams.addRule(13);
      this.rootLayout.addView(this.mMainLayout, mainParams);
      this.skipButton = new ImageButton(this);
      this.skipButton.setId(21964);
      this.skipButton.setOnClickListener(this);
      this.skipButton.setBackgroundColor(-65536);
      LayoutParams skipParams = new LayoutParams(this.skipWidth, this.skipHeight);
      // Skip sits at the bottom of the inner layout; its left margin is only set in onFinish.
      skipParams.addRule(12);
      skipParams.topMargin = this.topMargin;
      skipParams.bottomMargin = this.bottomMargin;
      this.mMainLayout.addView(this.skipButton, skipParams);
      this.rewardButton = new ImageButton(this);
      this.rewardButton.setId(21965);
      // Starts disabled, aligned with the top of skip and placed to its right.
      this.rewardButton.setEnabled(false);
      this.rewardButton.setOnClickListener(this);
      this.rewardButton.setBackgroundColor(-256);
      p.a(this.rewardButton, false);
      LayoutParams rewardParams = new LayoutParams(this.rewardWidth, this.rewardHeight);
      rewardParams.addRule(6, this.skipButton.getId());
      rewardParams.addRule(1, this.skipButton.getId());
      this.mMainLayout.addView(this.rewardButton, rewardParams);
      this.setContentView(this.rootLayout);
   }

   public void onFinish(HashMap<String, Object> params) {
      String result = "result = " + params + "w " + this.videoWidth + " h " + this.videoHeight;
      p.a();
      boolean success = ((Boolean)((Boolean)params.get("result"))).booleanValue();
      int reportedWidth = ((Integer)((Integer)params.get("w"))).intValue();
      int reportedHeight = ((Integer)((Integer)params.get("h"))).intValue();
      params.get("type");
      boolean resize = params.containsKey("resize")?((Boolean)params.get("resize")).booleanValue():false;
      int adWidth;
      int adHeight;
      if(success) {
         // A non-positive width or height falls back to the whole video area.
         if(reportedWidth > 0 && reportedHeight > 0) {
            // fit the reported aspect ratio into the video area
            float ratio = (float)reportedWidth / (float)reportedHeight;
            // Example at density 1: the 400x600 area has ratio 0.667, a 1280x720 report has 1.778,
            // so width is capped at 400 and height becomes 225.
            if(ratio > (float)this.videoWidth / (float)this.videoHeight) {
               adWidth = this.videoWidth;
               adHeight = (int)((float)adWidth / ratio);
            } else {
               adHeight = this.videoHeight;
               adWidth = (int)((float) adHeight * ratio);
            }
         } else {
            adWidth = this.videoWidth;
            adHeight = this.videoHeight;
         }

         String e = " video set adw " + adWidth + " adheight " + adHeight;
         p.a();
         View bannerView = this.adView.c();
         // A repeat call finds the view attached and only resizes it, since adding a view that
         // already has a parent throws.
         if(bannerView.getParent() != null) {
            LayoutParams lp = (LayoutParams)bannerView.getLayoutParams();
            lp.width = adWidth;
            lp.height = adHeight;
            this.mMainLayout.updateViewLayout(bannerView, lp);
         } else {
            LayoutParams layoutParams = new LayoutParams(adWidth, adHeight);
            layoutParams.addRule(14);
            layoutParams.addRule(2, this.skipButton.getId());
            p.e(" madlayout " + this.mMainLayout + " banner " + this.adView.c() + " parent " + this.adView.c().getParent());
            this.mMainLayout.addView(bannerView, layoutParams);
         }

         // Both buttons get one third of the leftover width as left margin, skip from the layout
         // edge and reward from skip; e.g. (400 - 80 - 80) / 3 = 80.
         int margin = (int)((float)(adWidth - this.skipWidth - this.rewardWidth) / 3.0F);
         String log = " adWidth " + adWidth + " mSkipWidth " + this.skipWidth + " mwardwith " + this.rewardWidth + " leftMargin " + margin;
         p.a();
         LayoutParams skipParams = (LayoutParams)this.skipButton.getLayoutParams();
         skipParams.leftMargin = margin;
         this.mMainLayout.updateViewLayout(this.skipButton, skipParams);
         LayoutParams rewardParams = (LayoutParams)this.rewardButton.getLayoutParams();
         rewardParams.leftMargin = margin;
         this.mMainLayout.updateViewLayout(this.rewardButton, rewardParams);
         LayoutParams mainParams = (LayoutParams)this.mMainLayout.getLayoutParams();
         mainParams.width = adWidth;
         // Height stacks the video, both margins, the skip button and extraMargin.
         mainParams.height = adHeight + this.topMargin + this.bottomMargin + this.skipHeight + this.extraMargin;
         this.rootLayout.updateViewLayout(this.mMainLayout, mainParams);
      } else {
         this.tryClose();
      }

      // Reached on success and failure alike, after tryClose in the failure case.
      ab.a().a(success, 512);
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean r = true;

      // The back key closes and is consumed by returning true, with any error from closing
      // swallowed; other keys get default handling.
      if(keyCode == 4) {
         try {
            this.tryClose();
         } catch (Throwable ignored) {
         }
      } else {
         r = super.onKeyDown(keyCode, event);
      }

      return r;
   }
}
