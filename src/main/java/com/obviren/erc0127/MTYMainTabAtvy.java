/*
 * Main tabbed screen of the app. Three tabs show web views stacked in one FrameLayout: the "today"
 * view is made at creation, while the plan and books views are created and loaded on their first
 * selection. The selected tab's view is brought to the front. A drawer, locked against swiping,
 * holds a menu web view toggled by the home button, and the options menu carries a coupon button
 * whose label follows the auth state loaded once from onCreateOptionsMenu. On first launch default
 * options are written and a bundled file is copied. onResume shows at most one start guide or
 * login screen per activity instance, and onNewIntent can call this class's public methods by
 * name.
 */
package com.obviren.erc0127;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYAuthManager;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.network.MTYObvirenAPI;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.view.MTYWebView;
import com.obviren.erc0127.view.MTYYTPlayerView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registered as its own tab listener in onCreate.
 */
public class MTYMainTabAtvy extends AppCompatActivity implements TabLayout.BaseOnTabSelectedListener {
    /**
     * Tags attached to the tabs and compared with equals in the tab callbacks.
     */
    public static final String TAB_TODAY = "0";
    public static final String TAB_PLAN   = "1";
    public static final String TAB_BOOKS  = "2";

    private TabLayout        tabLayout;
    private DrawerLayout     drawer;
    private FrameLayout      navHostFragment;
    /**
     * isBackPressed marks the exit window, canPopupNotice allows one popup after creation, and
     * isAuthRequested keeps loadAuth to a single call.
     */
    private boolean          isBackPressed, canPopupNotice, isAuthRequested;
    /**
     * Plan and books views stay null until their tab is first selected; the menu view is looked up
     * lazily in reloadMenu.
     */
    private MTYWebView       menuWebView, todayWebView, planWebView, booksWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black);
        actionBar.setDisplayHomeAsUpEnabled(true);

        canPopupNotice = true;

        // Runs before onResume, so options written on first launch, such as Opt12, are in place
        // when onResume reads them.
        initVersion();
        setupThirdParties();

        tabLayout = findViewById(R.id.tabs);
        // Tab order matters: gotoToday and gotoPlan select tabs by index 0 and 1.
        tabLayout.addTab(tabLayout.newTab().setTag(TAB_TODAY).setText("오늘의 학습"));
        tabLayout.addTab(tabLayout.newTab().setTag(TAB_PLAN).setText("플랜"));
        tabLayout.addTab(tabLayout.newTab().setTag(TAB_BOOKS).setText("자유 학습"));
        // Added after the tabs. The first added tab becomes selected, and a listener present then
        // would reach bringToFront while todayWebView is still null.
        tabLayout.addOnTabSelectedListener(this);

        drawer = findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer opens only through the home button in
        // onOptionsItemSelected.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        navHostFragment = findViewById(R.id.nav_host_fragment);

        loadToday();
        loadYouTube();
    }

    private void loadYouTube() {
        MTYYTPlayerView ytPlayerView = LayoutUtil.getYTPlayerView(getApplicationContext());

        FrameLayout container = findViewById(R.id.web_container);
        container.addView(ytPlayerView);
    }

    private void loadAuth() {
        final MTYAuthManager authManager = MTYAuthManager.getInstance(this);

        // The callback refreshes the coupon button. Without a coupon it opens the coupon page
        // without reloading auth first.
        authManager.loadAuth(false, new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();

                if (!MTYAuthManager.getInstance(MTYMainTabAtvy.this).hasCoupon()) {
                    didClickCoupon(false);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each comma-separated action names a public no-arg method introduced by this activity
        String actions = intent.getStringExtra("actions");
        if (actions != null && actions.length() > 0) {
            // For example, "reloadHome, gotoPlan" is split, trimmed and run in order. getMethod
            // finds only public methods, so private ones like didClickCoupon are never reached.
            for (String action : actions.split(",")) {
                try {
                    Method method = MTYMainTabAtvy.class.getMethod(action.trim());
                    if (isActionMethod(method)) {
                        method.invoke(this);
                    }
                }
                catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
                }
            }
        }
    }

    /**
     * getMethod also finds public methods inherited from the framework, so overrides such as
     * onBackPressed are rejected by the second lookup; finish, which the login screen sends to
     * close the app, is the one framework method let through.
     */
    private static boolean isActionMethod(Method method) {
        // Checked first, because finish is declared by the framework and would fail the
        // declaring-class test below.
        if ("finish".equals(method.getName())) {
            return true;
        }
        if (method.getDeclaringClass() != MTYMainTabAtvy.class) {
            return false;
        }
        try {
            AppCompatActivity.class.getMethod(method.getName(), method.getParameterTypes());
            return false;
        }
        catch (NoSuchMethodException e) {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the shared player and clears the singletons after the framework teardown.
        LayoutUtil.removeYTPlayer();

        MTYAuthManager.clear();
        MTYNetworkManager.getInstance().clear();
        MTYDataManager.getInstance(this).clear();
        MTYObvirenAPI.getInstance().clear();
    }

    private void setupThirdParties() {
        FirebaseApp.initializeApp(this);
    }

    // MARK: region Initialize Version

    private void initVersion() {
        // An unset version reads as 0.
        int version = Options.getInt(this, "APP_VERSION", 0);

        switch (version) {
            case 10: break;
            default: {
                // Only a version of 0 or less runs first-launch setup. Once 10 is written, later
                // launches fall into the first case; other positive values do nothing.
                if (version <= 0) {
                    initializeApp();
                }
                break;
            }
        }
    }

    private void initializeApp() {
        Options.setOption(this, 10, "APP_VERSION");
        // True makes the next onResume open the start guide once.
        Options.setOption(this, true, "Opt12");

        // False is the default that picks the male audio file in the download screen.
        Options.setOption(this, false, "IS_WOMAN");
        Options.setOption(this, false, "Opt15");
        Options.setOption(this, false, "Opt16");Options.setOption(this, false, "Opt17");
        Options.setOption(this, false, "Opt18");

        InputStream inputStream = getResources().openRawResource(R.raw.mute);
        try {
            byte buffer[] = new byte[inputStream.available()];
            // The whole raw resource is read in one call sized by available(). Any IOException is
            // ignored, and setup still goes on to the study step set.
            inputStream.read(buffer, 0, inputStream.available());

            FileOutputStream fileOutputStream = openFileOutput("mute.m4a", Context.MODE_PRIVATE);
            fileOutputStream.write(buffer, 0, buffer.length);
            fileOutputStream.close();
            inputStream.close();
        }
        catch (IOException e) {

        }

        MTYDataManager.getInstance(this).initializeStudyStepSet();
    }
    // MARK: endregion

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume after creation may show a popup. The start guide takes priority
        // over the login screen, and the remote notice comes last.
        if (canPopupNotice) {
            if (Options.getBoolean(this, "Opt12", false)) {
                canPopupNotice = false;
                Options.setOption(this, false, "Opt12");

                Intent intent = new Intent(MTYMainTabAtvy.this, MTYWebAtvy.class);
                intent.putExtra("isStartGuide", true);
                intent.putExtra("fileId", R.raw.on_stage);
                intent.putExtra("baseURL", "https://www.reading.example");
                startActivity(intent);
            }
            else if (!MTYDataManager.getInstance(this).isUserLoggedIn()) {
                canPopupNotice = false;

                Intent intent = new Intent(MTYMainTabAtvy.this, MTYUserAtvy.class);
                intent.putExtra("type", MTYUserAtvy.TYPE_LOGIN);
                startActivity(intent);
            }
            else {
                if (canPopupNotice) {
                    String remote = Options.getString(this, "Opt19");
                    if (remote != null) {
                        canPopupNotice = false;
                        showRemoteNotification();
                    }
                }
            }
        }
        else if (!MTYDataManager.getInstance(this).isUserLoggedIn()) {
            Intent intent = new Intent(MTYMainTabAtvy.this, MTYUserAtvy.class);
            intent.putExtra("type", MTYUserAtvy.TYPE_LOGIN);
            startActivity(intent);
        }
    }


    private void showRemoteNotification() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem couponMenu = menu.findItem(R.id.action_coupon);
        AppCompatButton button = new AppCompatButton(this);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The button's background is transparent, so only its text shows in the toolbar.
        button.setTag("1");
        button.setTypeface(null, Typeface.BOLD);
        button.setBackgroundColor(0x00FFFFFF);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCoupon();
            }
        });
        // onPrepareOptionsMenu later casts this action view back to AppCompatButton to set its
        // text.
        couponMenu.setActionView(button);

        // Called here so the menu exists when the auth callback invalidates it; only once, since
        // that invalidation creates the menu again.
        if (!isAuthRequested) {
            isAuthRequested = true;
            loadAuth();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem couponMenu = menu.findItem(R.id.action_coupon);

        // Runs after every invalidateOptionsMenu, so the label and colour follow the current
        // hasCoupon result.
        AppCompatButton button = (AppCompatButton) couponMenu.getActionView();
        if (MTYAuthManager.getInstance(this).hasCoupon()) {
            button.setTextColor(0xFF007BFF);
            button.setText("  프리미엄  ");
        }
        else {
            button.setTextColor(0xFF555555);
            button.setText("  무료이용  ");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The menu page is reloaded on every press of the home button, whether the drawer is
            // opening or closing.
            reloadMenu();

            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
            else {
                drawer.openDrawer(Gravity.LEFT);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public, so the coupon button and the intent actions can both reach it.
     */
    public void gotoCoupon() {
        didClickCoupon(true);
    }

    public void gotoPlan() {
        // Selecting a tab fires onTabSelected, which creates the plan view on its first use.
        tabLayout.getTabAt(1).select();
    }

    public void gotoToday() {
        tabLayout.getTabAt(0).select();
    }

    private void didClickCoupon(boolean isUser) {
        // A user click reloads auth first, so the button state refreshes once the reload calls
        // back.
        if (isUser) {
            reloadCoupon();
        }

        Intent intent = new Intent(MTYMainTabAtvy.this, MTYWebAtvy.class);
        intent.putExtra("url", MTYObvirenAPI.getInstance().getCouponURL());
        startActivity(intent);
    }

    private void reloadMenu() {
        // The menu view is set up only once; each later call just loads its home page again.
        if (menuWebView == null) {
            menuWebView = findViewById(R.id.nav_web_view);
            menuWebView.setNewTabForLink(true);

            final String appVer = "1.0.5";
            menuWebView.setHomeURL(MTYObvirenAPI.getInstance().getMenuURL(appVer));
        }

        menuWebView.loadHome();
    }

    public void reloadHome() {
        closeMenu();
        reloadAll();
    }

    public void closeMenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
    }

    private void loadToday() {
        if (todayWebView == null) {
            todayWebView = new MTYWebView(this);

            String server = MTYObvirenAPI.getServer();
            String url = String.format("%s/reading/today", server);

            todayWebView.setHomeURL(url);
            todayWebView.setNewTabForLink(false);

            // Added to the frame first, so it sits under any tab views created later.
            navHostFragment.addView(todayWebView);
        }

        todayWebView.loadHome();
    }

    public void reloadAll() {
        // the drawer's page loads on its next opening, then as the user now on the device
        MTYWebView navWebView = findViewById(R.id.nav_web_view);
        navWebView.loadUserAgent();

        // Only views already created are refreshed. Each one's user agent is loaded before its
        // home page.
        if (todayWebView != null) {
            todayWebView.loadUserAgent();
            todayWebView.loadHome();
        }

        if (planWebView != null) {
            planWebView.loadUserAgent();
            planWebView.loadHome();
        }

        if (booksWebView != null) {
            booksWebView.loadUserAgent();
            booksWebView.loadHome();
        }
    }

    public void reloadCoupon() {
        MTYAuthManager.getInstance(this).loadAuth(true, new Runnable() {
            @Override
            public void run() {
                // Invalidating the menu makes onPrepareOptionsMenu recolour the coupon button.
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (isBackPressed) {
            finish();
        }
        else {
            isBackPressed = true;
            String msg = "한 번 더 누르시면 앱을 종료합니다.";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            // Opens a 3000 ms window. A second press at, say, 1000 ms finishes the activity; a
            // press after the reset shows the toast again.
            tabLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;
                }
            }, 3000);
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        MTYWebView destView = null;

        if (TAB_TODAY.equals(tab.getTag())) {
            destView = todayWebView;
        }
        else if (TAB_PLAN.equals(tab.getTag())) {
            // Created, added and loaded once. Later selections only bring the existing view
            // forward, so its page state is kept.
            if (planWebView == null) {
                planWebView = new MTYWebView(this);

                String server = MTYObvirenAPI.getServer();
                String url = String.format("%s/reading/plan", server);

                planWebView.setHomeURL(url);
                planWebView.setNewTabForLink(true);

                navHostFragment.addView(planWebView);
                planWebView.loadHome();
            }

            destView = planWebView;
        }
        else if (TAB_BOOKS.equals(tab.getTag())) {
            if (booksWebView == null) {
                booksWebView = new MTYWebView(this);

                String server = MTYObvirenAPI.getServer();
                String url = String.format("%s/reading/planBooks", server);

                booksWebView.setHomeURL(url);
                booksWebView.setNewTabForLink(true);

                navHostFragment.addView(booksWebView);
                booksWebView.loadHome();
            }

            destView = booksWebView;
        }

        // All views stay in the frame, and bringing one to the front makes it the visible one.
        destView.bringToFront();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        MTYWebView destView = null;

        if (TAB_TODAY.equals(tab.getTag())) {
            destView = todayWebView;
        }
        else if (TAB_PLAN.equals(tab.getTag())) {
            destView = planWebView;
        }
        else if (TAB_BOOKS.equals(tab.getTag())) {
            destView = booksWebView;
        }

        // Reselecting the current tab sends its view back to its home page.
        destView.loadHome();
    }
}
