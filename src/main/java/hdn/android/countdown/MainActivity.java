/*
 * Hosts the app's main screen: a toolbar, a navigation drawer with an account header, and a
 * content frame whose fragment changes as the user navigates. Launch intents, later intents and
 * drawer clicks all funnel through navigateTo, which either swaps the content fragment or starts
 * an outside activity for link items. The activity starts the widget update service, registers
 * with the default EventBus between onStart and onStop, and refreshes the profile entry and the
 * upgrades badge from the events it receives. A back stack entry (the photo pager) switches the
 * toolbar from the drawer icon to an up arrow until it is popped.
 */
package hdn.android.countdown;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.squareup.picasso.Picasso;
import com.fendedor.fncd.model.Authorization;
import com.fendedor.fncd.model.User;

import de.greenrobot.event.EventBus;

import hdn.android.countdown.appturbo.Appturbo;
import hdn.android.countdown.eventbus.ActivityStatusEvent;
import hdn.android.countdown.eventbus.AuthorizationChanged;
import hdn.android.countdown.eventbus.BadgeChanged;
import hdn.android.countdown.eventbus.QueryBadgeAction;
import hdn.android.countdown.login.ProfileActivity;
import hdn.android.countdown.material.EventsRecyclerFragment;
import hdn.android.countdown.material.SkinsRecyclerFragment;
import hdn.android.countdown.pixabay.ImagePagerFragment;
import hdn.android.countdown.pixabay.PixabayGalleryFragment;
import hdn.android.countdown.settings.SettingsFragment;
import hdn.android.countdown.upgrades.UpgradesFragment;
import hdn.android.countdown.util.CountdownUtils;
import hdn.android.countdown.widget.WidgetUpdateService;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        MoPubView.BannerAdListener {

    static final String TAG = MainActivity.class.getName();
    SkinsRecyclerFragment skinsFragment;
    TimerFragment timerFragment;
    ImportSelectFragment importFragment;
    UpgradesFragment upgradesFragment;
    PixabayGalleryFragment pixabayFragment;
    Fragment settingsFragment;
    TestFragment testFragment;
    Fragment recyclerListViewFragment;
    /**
     * Identifier of the drawer section now in the content frame; it starts at 0, which no case in
     * navigateTo uses, so the first navigation always switches.
     */
    int selectedItem;
    Fragment currentFragment;
    CountdownApplication app;
    private ImagePagerFragment photoPagerFragment;

    /**
     * The last screen title.
     */
    private CharSequence title;
    private Authorization authorization;

    /**
     * Each of these getters creates its fragment on the first call and returns that same instance
     * afterwards, so returning to a section reuses the earlier fragment object.
     */
    public SkinsRecyclerFragment getSkinsFragment() {
        if (skinsFragment == null) {
            skinsFragment = new SkinsRecyclerFragment();
        }
        return skinsFragment;
    }

    public TimerFragment getTimerFragment() {
        if (timerFragment == null) {
            timerFragment = new TimerFragment();
        }
        return timerFragment;
    }

    public ImportSelectFragment getImportFragment() {
        if (importFragment == null) {
            importFragment = new ImportSelectFragment();
        }
        return importFragment;
    }

    public UpgradesFragment getUpgradesFragment() {
        if (upgradesFragment == null) {
            upgradesFragment = new UpgradesFragment();
        }
        return upgradesFragment;
    }

    public Fragment getSettingsFragment() {
        if(settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        return settingsFragment;
    }

    public TestFragment getTestFragment() {
        if (testFragment == null) {
            testFragment = new TestFragment();
        }
        return testFragment;
    }

    public Fragment getRecyclerListViewFragment() {
        if(recyclerListViewFragment == null) {
            recyclerListViewFragment = new EventsRecyclerFragment();
        }
        return recyclerListViewFragment;
    }

    private AccountHeader accountHeader = null;
    private Drawer drawer = null;
    /**
     * Set by onBannerLoaded; no other shown code reads it.
     */
    boolean bannerLoaded = false;

    @Override
    public void onAttachedToWindow() {

        // Lets the window show over the lock screen, wake the screen and dismiss the keyguard,
        // which matters when a timer alarm intent brings this activity forward.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
       }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = CountdownApplication.getInstance();

        // Sent on every creation, including recreation after a configuration change.
        Intent startServiceIntent = new Intent(this, WidgetUpdateService.class);
        startServiceIntent.setAction("START_WIDGET_UPDATE");
        startService(startServiceIntent);

        setContentView(R.layout.drawer_main);

        // Must follow setContentView, because navigateTo replaces R.id.content_frame. It must also
        // follow the assignment of app, which onNewIntent reads. This routes the launch intent the
        // same way as later intents, once: a recreated activity keeps its restored screen.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }

        // Runs after setContentView because it looks up the toolbar, and receives the saved state
        // so the drawer and header can restore their selection.
        setupNavigation(savedInstanceState);

        // Keeps the toolbar icon in step with the back stack; see onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        Fabric.with(this, new Crashlytics());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the onEventMainThread handlers run only while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void setupNavigation(Bundle savedInstanceState) {

        // Handle Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // drawer images are loaded with Picasso
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                CountdownApplication.getInstance().getPicasso();
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                CountdownApplication.getInstance().getPicasso();
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }
        });

        // Identifier 9283 is reused by setActiveProfile and by both updateProfile calls, so later
        // updates replace this single entry instead of adding profiles.
        IProfile profile = new ProfileDrawerItem().withName("Sign In").withIcon(R.drawable.ic_account_circle_24dp).withIdentifier(9283);

// Create the AccountHeader
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(true)
                .withSelectionListEnabledForSingleProfile(true)
                .withCurrentProfileHiddenInList(true)
                .withOnlyMainProfileImageVisible(true)
                .withProfileImagesClickable(true)
                .withSelectionListEnabled(false)
                .addProfiles(profile)
                .withOnAccountHeaderSelectionViewClickListener(profileClickListener) //respond to profile click in context
                .withSavedInstance(savedInstanceState)
                .build();
        accountHeader.setActiveProfile(9283);

        Drawer.OnDrawerItemClickListener drawerItemClickListener = new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                if (drawerItem != null) {
                    // Identifiers from the drawer items are passed straight to navigateTo; link
                    // items (21 to 23) start outside activities there.
                    navigateTo(drawerItem.getIdentifier());
                }

                // Link items open outside the content frame, so they leave the title as it is.
                if (drawerItem instanceof Nameable && drawerItem.isSelectable()) {
                    toolbar.setTitle(((Nameable) drawerItem).getName().getText(MainActivity.this));
                }

                // Returning false leaves the drawer library to handle the click in its default
                // way.
                return false;
            }
        };

// Create the drawer
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(accountHeader) //set the AccountHeader we created earlier for the header
                .withToolbar(toolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(getString(R.string.events_label)).withIcon(R.drawable.ic_event_24dp).withIdentifier(1),
                        new PrimaryDrawerItem().withName(getString(R.string.backgrounds_label)).withIcon(R.drawable.ic_now_wallpaper_24dp).withIdentifier(2),
                        new PrimaryDrawerItem().withName(getString(R.string.skins_label)).withIcon(R.drawable.ic_color_lens_24dp).withIdentifier(3),
                        new PrimaryDrawerItem().withName(getString(R.string.timer_label)).withIcon(R.drawable.ic_access_time_24dp).withIdentifier(4),
                        new PrimaryDrawerItem().withName(getString(R.string.update_label)).withIcon(R.drawable.ic_shopping_basket_24dp).withIdentifier(6).withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName("countdown.example").withIcon(R.drawable.globe).withIdentifier(23).withSelectable(false),
                        new SecondaryDrawerItem().withName("Facebook").withIcon(R.drawable.com_facebook_button_icon).withIdentifier(21).withSelectable(false),
                        new SecondaryDrawerItem().withName("Twitter").withIcon(R.drawable.twitter).withIdentifier(22).withSelectable(false)
                ) // add the items we want to use with our Drawer

                .withOnDrawerItemClickListener(drawerItemClickListener)
                .withSavedInstance(savedInstanceState)
                .build();

        //hide back to drawer icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        //display drawer icon
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.d(TAG, "on new intent called");
        //show the appturbo message once when the unlock is available
        if(Appturbo.isAppturboUnlockable(getApplicationContext())
                && !TextUtils.equals("true",
                    app.getDatastore().getAppProperties().getProperty("appturbo.message.ack", "false"))) {
            app.getDatastore().getAppProperties().setProperty("appturbo.message.ack", "true");

            CountdownUtils.alert(this, getString(R.string.appturbo_msg));
        }

        //navigate to timer fragment
        if ("hdn.android.countdown.notify.TIMER_ALARM".equals(intent.getAction())) {
            navigateTo(4);
        } else {
            if ("hdn.android.countdown.REMOVE_ADS".equals(intent.getAction())) {
                navigateTo(6); //navigate to upgrades
                // The purchase result comes back through onActivityResult, where the IAB helper
                // gets the first chance to handle it.
                app.getIabHelper().launchPurchaseFlow(this, "remove_ads.test", 1000, app.getPurchaseFinishedListener());
            } else {
                navigateTo(1);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The IAB helper is asked first; when it claims the request, none of the cases below run.
        if (app.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            switch (requestCode) {
                case PROFILE_REQUEST_CODE:
                    if (resultCode != RESULT_OK) {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                case FB_SIGN_IN:
                    if(resultCode == RESULT_OK) {
                        AccessToken token = data.getParcelableExtra("RESULT_FB_ACCESS_TOKEN");
                    } else {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                default:

                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        //pop the back stack before saving state
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Popping first keeps a pushed screen such as the photo pager out of the saved state;
            // the drawer and header then add their state to the same bundle that is passed to
            // super.
            getSupportFragmentManager().popBackStack();
        }
        //add the values which need to be saved from the drawer to the bundle
        Bundle bundle = drawer.saveInstanceState(outState);

        //add the account header state as well
        bundle = accountHeader.saveInstanceState(bundle);

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        // RUNNING here pairs with STOPPED in onPause; the badge query uses the same id that the
        // BadgeChanged handler accepts.
        EventBus.getDefault().post(ActivityStatusEvent.RUNNING);
        EventBus.getDefault().post(new QueryBadgeAction("badge:upgrades.2"));
        // Re-reads the authorization from the datastore and applies it directly, so the header is
        // current even when no AuthorizationChanged event was posted.
        authorization = CountdownApplication.getInstance().getDatastore().getAuthorization();
        onEventMainThread(new AuthorizationChanged(authorization));

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // When the up arrow is showing, this pops the back stack, returning from the photo
                // pager to the screen below.
                onBackPressed(); //simulates the same behavior as back button pressed
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }


    /**
     * android back button has been pressed by the user.
     */
    @Override
    public void onBackPressed() {

        //close the drawer first if it is open
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created once and reused, so each call of setPhotoPager pushes the same fragment instance.
     */
    private ImagePagerFragment getPhotoPagerFragment() {
        if (photoPagerFragment == null) {
            Log.d("PhotoPagerFragment", "new PhotoPagerFragment created");
            photoPagerFragment = new ImagePagerFragment();
        }
        return photoPagerFragment;
    }

    private PixabayGalleryFragment getPixabayFragment() {

        if (pixabayFragment == null) {

            pixabayFragment = new PixabayGalleryFragment();
        }

        return pixabayFragment;
    }

    /**
     * Replaces the content with the photo pager at the given position and adds a back stack entry,
     * so back returns to the previous fragment and onBackStackChanged shows the up arrow.
     */
    public void setPhotoPager(int initialPosition) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, getPhotoPagerFragment());
        getPhotoPagerFragment().setCurrentItem(initialPosition);
        ft.addToBackStack(null).commit();

    }

    /**
     * checks to see which item was clicked and then shows the appropriate fragment or opens the link
     * @param identifier drawer item identifier
     * @return true if the content fragment was switched
     */
    private boolean navigateTo(int identifier) {
        boolean justSwitchTheFragment = true;

        if (identifier != selectedItem) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            app.getDatastore().getAppProperties();
            Fragment fragment = null;

            switch (identifier) {
                case 1:
                    fragment = this.getRecyclerListViewFragment();
                    break;
                case 2:
                    fragment = this.getPixabayFragment();
                    break;
                case 3:
                    fragment = this.getSkinsFragment();
                    break;
                case 4:
                    fragment = this.getTimerFragment();
                    break;
                case 5:
                    fragment = this.getImportFragment();
                    break;
                case 6:
                    fragment = this.getUpgradesFragment();
                    break;
                // Shows the same fragment as 1, but under a separate identifier, so moving between
                // 1 and 107 still runs a replace transaction.
                case 107:
                    fragment = this.getRecyclerListViewFragment();
                    break;
                case 108:
                    justSwitchTheFragment = false;
                    Intent loginIntent = new Intent(this, ProfileActivity.class);
                    startActivity(loginIntent);
                    break;
                case 21:
                    justSwitchTheFragment = false;
                    try {
                        // The installed app's versionCode decides the link: at or above the fixed
                        // threshold it opens the page through a web-modal link, below it through a
                        // page link, and a missing app falls back to opening the page in a
                        // browser.
                        PackageInfo fbInfo = getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        int versionCode = fbInfo.versionCode;

                        if (versionCode >= 3002850) {
                            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/countdown.example");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/countdown.example")));
                    }
                    break;
                case 22:
                    justSwitchTheFragment = false;
                    Intent twitIntent;
                    try {
                        // Only checks that the app is installed; any exception from the lookup
                        // makes the link open in a browser instead.
                        getPackageManager().getPackageInfo("com.twitter.android", 0);
                        twitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000000"));
                        twitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        twitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleaccount"));
                    }
                    startActivity(twitIntent);
                    break;
                case 23:
                    justSwitchTheFragment = false;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://countdown.example/")));
                    break;
                default:
                    justSwitchTheFragment = false;
                    break;
            }
            if (justSwitchTheFragment) {
                selectedItem = identifier;
                currentFragment = fragment;
                fragmentTransaction.replace(R.id.content_frame, fragment);

                // Drops a pending back stack entry such as the photo pager, so back after
                // switching sections does not return to it.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                // commitAllowingStateLoss avoids the IllegalStateException that commit throws
                // after state has been saved, which can happen when onNewIntent runs while the
                // activity is in the background.
                fragmentTransaction.commitAllowingStateLoss();
            }

        } else {
            justSwitchTheFragment = false;
        }

        return justSwitchTheFragment;
    }


    @Override
    protected void onPause() {
        EventBus.getDefault().post(ActivityStatusEvent.STOPPED);
        AppEventsLogger.deactivateApp(this);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }


    /**
     * Stores the title and applies it to the support action bar, which setSupportActionBar in
     * setupNavigation made the toolbar.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;

        getSupportActionBar().setTitle(this.title);
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        bannerLoaded = true;
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {

    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }

    @Override
    public void onBackStackChanged() {
        // While any back stack entry exists the drawer indicator is replaced by the up arrow; when
        // the stack empties the drawer indicator comes back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        }

    }

    /**
     * Clicking the header's selection view closes the drawer and opens the profile screen;
     * returning false leaves the library's default handling in place.
     */
    AccountHeader.OnAccountHeaderSelectionViewClickListener profileClickListener = new AccountHeader.OnAccountHeaderSelectionViewClickListener() {

        @Override
        public boolean onClick(View view, IProfile iProfile) {

            Log.d(TAG, "OnAccountHeaderSelectionViewClickListener onClick()");
            drawer.closeDrawer();
            Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
            startActivity(intent);
            return false;
        }
    };


    /**
     * Authenticated users get their first name, email and photo in the header, others the sign-in
     * label; the event's authorization must not be null, since authenticated() is called on it.
     */
    public void onEventMainThread(AuthorizationChanged event) {
        authorization = event.authorization;
        if(authorization.authenticated()) {
            User user = authorization.getUser();
            Log.d(TAG, "initDrawerMenu() user authenticated " + user.getFirstName());
            accountHeader.updateProfile(new ProfileDrawerItem().withName(user.getFirstName()).withEmail(user.getEmail()).withIcon(user.getProfilePhoto()).withIdentifier(9283));
        } else {
            accountHeader.updateProfile(new ProfileDrawerItem().withName(getString(R.string.sign_in_label)).withIcon(R.drawable.ic_account_circle_24dp).withIdentifier(9283));
        }
    }

    public void onEventMainThread(BadgeChanged event) {
        //make sure you compare the id of the event in case of multiple badges
        if(event.badge != null && "badge:upgrades.2".equals(event.badge.id)) {
            Log.d(TAG, "BadgeChanged  " + event.badge.id + " " + event.badge.value + " " + event.badge.acknowledged);
            // An acknowledged badge passes null, which clears it from item 6; otherwise the badge
            // shows the value as text, for example a value of 3 shows "3".
            StringHolder badge = (event.badge.acknowledged) ? null : new StringHolder(String.valueOf(event.badge.value));
            drawer.updateBadge(6, badge);
        }
    }

    /**
     * Request codes matched in onActivityResult.
     */
    private static final int PROFILE_REQUEST_CODE = 2909;
    private static final int FB_SIGN_IN = 346;

}
