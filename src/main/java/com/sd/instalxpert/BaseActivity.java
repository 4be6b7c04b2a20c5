/*
 * Hosts the member portal in a web view fragment and surrounds it with a bottom tab bar and a
 * right-side drawer, both built from a per-user menu fetched from the API. onCreate picks any
 * pending link, sends users without a stored user id to login, shows the home fragment and starts
 * an OAuth token request. A successful token registers the push token, fetches the menu structure
 * and marks notifications opened. setUserMenus builds the tabs, drawer and points header, loads
 * the first page, and then starts a token-then-menu-data chain that fills badges and points; tab
 * clicks other than position 3 and non-logout drawer clicks run that chain again. Web view page
 * events keep the selected tab in step with detail pages and turn a server login page into a local
 * logout.
 */
package com.sd.instalxpert;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.dataModel.MenuSection;
import com.sd.instalxpert.dataModel.OauthToken;
import com.sd.instalxpert.dataModel.PushToken;
import com.sd.instalxpert.dataModel.UserMenus;
import com.sd.instalxpert.dataModel.UserMenusData;
import com.sd.instalxpert.firebase.MyFirebaseInstanceIDService;
import com.sd.instalxpert.network.ApiRequests;
import com.sd.instalxpert.utils.Navigator;
import com.sd.instalxpert.utils.SessionPreferences;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Main activity hosting the web content, with a bottom navigation bar and a side drawer
 * built from the user's menus.
 */
public class BaseActivity extends AppCompatActivity implements AdvancedWebView.Listener {

    /**
     * Prefix for every section path; menu urls such as "/perfil" are appended to it, so they must
     * start with a slash.
     */
    private static final String BASE_URL = "https://portal.vendor.example/es/group/members";
    /**
     * Only compared against in onPageFinished, so the root page counts as the same page with or
     * without the trailing slash.
     */
    private static final String BASE_URL_SLASH = "https://portal.vendor.example/es/group/members/";
    /**
     * Loaded into the web view on logout before the session preferences are cleared and the login
     * screen opens.
     */
    private static final String LOGOUT_URL = "https://portal.vendor.example/es/c/portal/logout";

    private static final String TAG = "BaseActivity";
    /**
     * Assigned only in setUserMenus, so setUserMenusData and the tab-selection code rely on the
     * menu having been built first.
     */
    private AHBottomNavigation bottomNavigationView;
    private Drawer drawer;
    private View mProgressView;
    private Navigator navigator = new Navigator();
    /**
     * Link to open once the menu exists; empty means none, and it is reset to empty after an
     * in-app load so later rebuilds don't reopen it.
     */
    private String detailUrl = "";
    private TextView puntosHeader;
    private TextView totalpuntosHeader;
    private LinearLayout puntosHeaderLL;
    /**
     * Same object as this, kept so anonymous listeners and background threads can hand the
     * activity to Navigator.login.
     */
    private BaseActivity ctx;
    private MyFirebaseInstanceIDService firebaseInstanceIDService;
    /**
     * Captured when the token is sent so the success callback can persist it under
     * KEY_USER_PUSH_TOKEN.
     */
    private String userPushToken;
    /**
     * Read once in onCreate; every API call for this user, including menu refreshes from click
     * listeners, passes this value.
     */
    private String loggedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        detailUrl = "";
        ctx = this;

        // Clears the launcher icon badge count on every start; onResume and onPause do the same.
        ShortcutBadger.removeCount(ctx);


        // Sources are tried in order: a hierarchical data URI, then a non-empty "detailUrl" extra,
        // then a link saved in preferences before a login round trip; only the first one found is
        // used.
        if (getIntent().getData() != null && getIntent().getData().isHierarchical()) {
            detailUrl = getIntent().getDataString();
        } else if (getIntent().getExtras() != null) {

            Set<String> keys = getIntent().getExtras().keySet();
            // Scans all extras for the "detailUrl" key; an empty value is skipped, and the loop
            // stops at the first non-empty match.
            for (String key : keys) {

                if (key.equals("detailUrl") && !getIntent().getExtras().getString(key).equals("")) {
                    detailUrl = getIntent().getExtras().getString(key);
                    break;
                }

            }

        } else if (!App.getSessionPreferences().getString(SessionPreferences.KEY_DETAIL_URL, "").equals("")) {
            // A link saved before login is read and removed, so it opens only once.
            detailUrl = App.getSessionPreferences().getString(SessionPreferences.KEY_DETAIL_URL, "");
            App.getSessionPreferences().remove(SessionPreferences.KEY_DETAIL_URL);
        }


        loggedUserId = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, "");

        // No stored user id means no session: preferences are wiped, then detailUrl is written
        // back, and this order matters because writing it before clear() would lose it, so the
        // link survives the trip to login.
        if (loggedUserId.equals("")) {
            App.getSessionPreferences().clear();

            App.getSessionPreferences().put(SessionPreferences.KEY_DETAIL_URL, detailUrl);

            Navigator navigator = new Navigator();

            navigator.login(ctx);

            // Finishing and returning here keeps the rest of onCreate, including all network
            // calls, from running without a user.
            finish();
            return;
        }

        // The saved link is already in detailUrl at this point, so the stored copy is dropped.
        App.getSessionPreferences().remove(SessionPreferences.KEY_DETAIL_URL);


        // The home fragment must be in place before any callback calls
        // getCurrentFragment().loadURL.
        navigator.home(ctx);


        // Starts the chain setAccessTokenData, then getUserMenus, then setUserMenus, which builds
        // the whole navigation UI.
        requestAccessToken();

        // Instance used by sendPushToken to refresh and read the Firebase token.
        firebaseInstanceIDService = new MyFirebaseInstanceIDService();

        // Runtime permissions apply only from API 23; below that both flags are stored as true
        // because the permissions come with the install.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                App.getSessionPreferences().put(SessionPreferences.KEY_CAMERA_PERMISSION, false);

                // The camera request is made only when no rationale is due, and its result arrives
                // in onRequestPermissionsResult under code 12211, which then asks for storage.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.CAMERA)) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            12211);  // value 12211 will be received in the result callback
                }

            } else {
                App.getSessionPreferences().put(SessionPreferences.KEY_CAMERA_PERMISSION, true);

            }
        } else {
            App.getSessionPreferences().put(SessionPreferences.KEY_CAMERA_PERMISSION, true);
            App.getSessionPreferences().put(SessionPreferences.WRITE_EXTERNAL_STORAGE, true);

        }

    }

    /**
     * Fetches a fresh token for every menu-data refresh; a failure is only logged, so badges and
     * points keep their last values.
     */
    private void requestAccessTokenForMenus() {
        Log.d("********","******requestAccessTokenForMenus");
        App.addRequest(
                ApiRequests.getAccessToken("password", "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER",
                        "CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", "read",
                        new Response.Listener<OauthToken>() {
                            @Override
                            public void onResponse(OauthToken oauthTokenObject) {

                                setAccessTokenDataforMenus(oauthTokenObject);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("====", String.valueOf(error.getMessage()));
                            }
                        }), TAG);
    }

    /**
     * Stores the new token, then requests the counts and points for loggedUserId; a failed data
     * request is ignored, and an empty token only logs.
     */
    private void setAccessTokenDataforMenus(@NonNull OauthToken oauthTokenObject) {
        Log.d("********","******setAccessTokenDataforMenus");
       if (oauthTokenObject.getAccess_token() != null && !oauthTokenObject.getAccess_token().equals("")) {

           App.getSessionPreferences().put(SessionPreferences.KEY_ACCESS_TOKEN, oauthTokenObject.getAccess_token());



           App.addRequest(
                   ApiRequests.getUserMenusData(BuildConfig.brand, loggedUserId,
                           new Response.Listener<UserMenusData>() {
                               @Override
                               public void onResponse(UserMenusData userMenusDataObject) {
                                   Log.d("********","******setAccessTokenDataforMenus2");

                                   // Runs on the main thread through the Volley listener, so it
                                   // can update views directly.
                                   setUserMenusData(userMenusDataObject);

                               }
                           },
                           new Response.ErrorListener() {
                               @Override
                               public void onErrorResponse(VolleyError error) {


                               }
                           }), TAG);

           Log.d(TAG, "Access token received");
       } else {
           Log.d(TAG, "Ha ocurrido un error al obtener el access token");
       }
   }

    /**
     * First token request of the session; if it fails, setUserMenus never runs, so the landing
     * page is loaded directly instead of leaving the web view empty.
     */
    private void requestAccessToken() {


        App.addRequest(
                ApiRequests.getAccessToken("password", "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER",
                        "CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", "read",
                        new Response.Listener<OauthToken>() {
                            @Override
                            public void onResponse(OauthToken oauthTokenObject) {

                                setAccessTokenData(oauthTokenObject);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("====", String.valueOf(error.getMessage()));
                                // No menus follow, so the landing page shows alone.
                                getCurrentFragment().loadURL(BASE_URL+"/destacados");
                            }
                        }), TAG);
    }

    /**
     * With a non-empty token it stores the token, then registers the push token, requests the menu
     * structure and marks notifications opened, all for loggedUserId; a null or empty token only
     * logs.
     */
    private void setAccessTokenData(@NonNull OauthToken oauthTokenObject) {
        if (oauthTokenObject.getAccess_token() != null && !oauthTokenObject.getAccess_token().equals("")) {

            App.getSessionPreferences().put(SessionPreferences.KEY_ACCESS_TOKEN, oauthTokenObject.getAccess_token());
            sendPushToken(loggedUserId);
            getUserMenus(loggedUserId);
            markNotificationsOpen(loggedUserId);

            Log.d(TAG, "Access token received");
        } else {
            Log.d(TAG, "Ha ocurrido un error al obtener el access token");
        }
    }
    /**
     * Token request used on every resume, whose only follow-up is marking notifications opened.
     */
    private void requestAccessTokenForMarkNotificationsReaded() {
        App.addRequest(
                ApiRequests.getAccessToken("password", "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER",
                        "CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", "read",
                        new Response.Listener<OauthToken>() {
                            @Override
                            public void onResponse(OauthToken oauthTokenObject) {

                                setAccessTokenDataForMarkNotificationsReaded(oauthTokenObject);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("====", String.valueOf(error.getMessage()));
                            }
                        }), TAG);
    }

    private void setAccessTokenDataForMarkNotificationsReaded(@NonNull OauthToken oauthTokenObject) {
        if (oauthTokenObject.getAccess_token() != null && !oauthTokenObject.getAccess_token().equals("")) {

            App.getSessionPreferences().put(SessionPreferences.KEY_ACCESS_TOKEN, oauthTokenObject.getAccess_token());
            markNotificationsOpen(loggedUserId);

        } else {
            Log.d(TAG, "Ha ocurrido un error al obtener el access token");
        }
    }
    /**
     * Reports the user's notifications as opened; the result message is logged and errors are
     * ignored.
     */
    private void markNotificationsOpen(String userId) {


        App.addRequest(ApiRequests.markNotificationsOpen(BuildConfig.brand, userId,
                new Response.Listener<PushToken>() {
                    @Override
                    public void onResponse(PushToken pushTokenObject) {

                        Log.d(TAG, pushTokenObject.getResultMessage());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {


                    }
                }), TAG);
    }

    private void sendPushToken(String userId) {

        // Refreshes the service's token before reading it, and nothing is sent when the token is
        // null or empty.
        firebaseInstanceIDService.onTokenRefresh();

        userPushToken = firebaseInstanceIDService.getToken();
        Log.d("=====", "==== Firebase token received");

        if (firebaseInstanceIDService.getToken() != null && !firebaseInstanceIDService.getToken().equals("")) {


            App.addRequest(ApiRequests.sendPushToken(BuildConfig.brand, userId, firebaseInstanceIDService.getToken(), "android",

                    new Response.Listener<PushToken>() {
                        @Override
                        public void onResponse(PushToken pushTokenObject) {

                            Log.d(TAG, pushTokenObject.getResultMessage());

                            // The token is persisted only after the server has accepted it.
                            App.getSessionPreferences().put(SessionPreferences.KEY_USER_PUSH_TOKEN, userPushToken);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, String.valueOf(error.getMessage()));

                        }
                    }), TAG);
        }

    }

    /**
     * On success the menu builds the whole UI; on failure only the landing page loads and no tabs
     * or drawer are created.
     */
    private void getUserMenus(String userId) {

        App.addRequest(ApiRequests.getUserMenus(BuildConfig.brand, userId,
                new Response.Listener<UserMenus>() {
                    @Override
                    public void onResponse(UserMenus userMenusObject) {

                        setUserMenus(userMenusObject);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Without menus the landing page still shows.
                        getCurrentFragment().loadURL(BASE_URL+"/destacados");
                    }
                }), TAG);
    }

    /**
     * Public entry for a badge and points refresh; it needs setUserMenus to have run, because
     * setUserMenusData writes to views assigned there.
     */
    public void refreshMenuData() {

        getUserMenusData(loggedUserId);

    }

    /**
     * Always goes through a new token request, and the menu-data call inside it uses loggedUserId.
     */
    private void getUserMenusData(String userId) {

        requestAccessTokenForMenus();


    }

    /**
     * Counts are turned into strings and compared with "0": 3 opportunities shows "3" on tab 0,
     * while 0 sets "" and clears that badge. Financing and installations map to tabs 1 and 2 in
     * the same way.
     */
    private void setUserMenusData(@NonNull UserMenusData userMenusDataObject) {

        String points = userMenusDataObject.getPoints();
        String avisosOportunidades  = ""+userMenusDataObject.getOpportunitiesNumber();
        String avisosFinanciacion  = ""+userMenusDataObject.getFinantialsNumber();
        String avisosInstalaciones  = ""+userMenusDataObject.getInstallationsNumber();

        boolean euros = userMenusDataObject.isEuros();
        boolean pendingUpdate = userMenusDataObject.isPendingUpdate();


        if (!avisosOportunidades.equals("0")) {

            bottomNavigationView.setNotification(avisosOportunidades, 0);

        } else {
            bottomNavigationView.setNotification("",0);
        }
        if (!avisosFinanciacion.equals("0")) {

            bottomNavigationView.setNotification(avisosFinanciacion, 1);

        } else {
            bottomNavigationView.setNotification("",1);
        }
        if (!avisosInstalaciones.equals("0")) {

            bottomNavigationView.setNotification(avisosInstalaciones, 2);

        } else {
            bottomNavigationView.setNotification("",2);
        }

        // With no points, the header block is hidden but keeps its space (INVISIBLE rather than
        // GONE) with a 5 px top padding.
        if (points.equals("")) {
            puntosHeaderLL.setPadding(0,5,0,0);

            puntosHeaderLL.setVisibility(View.INVISIBLE);

        } else {
           puntosHeaderLL.setVisibility(View.VISIBLE);
            // The label depends on whether the balance is in euros or points.
            if(euros) {
                totalpuntosHeader.setText("TOTAL EUROS");
            } else{
                totalpuntosHeader.setText("TOTAL PUNTOS");
            }
            // A pending update replaces the number with a notice at 16 sp; otherwise the points
            // show at 24 sp.
            if( pendingUpdate) {
                puntosHeader.setText("PENDIENTE DE ACTUALIZACIÓN");
                puntosHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                puntosHeader.setText(points);
                puntosHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            }


        }

    }

    /**
     * Builds the tab bar and drawer from the menu sections, wires their click listeners, loads the
     * first page (the pending link or the landing page) and finally requests badge and points
     * data.
     */
    private void setUserMenus(@NonNull final UserMenus userMenusObject) {


        AHBottomNavigationItem itemMas;

        // the inflater
        LayoutInflater inflater = LayoutInflater.from(this);

        // the drawer header with the points summary
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.menu_header, null, false);

        // Header views are kept in fields because setUserMenusData fills them after every refresh.
        puntosHeader = header.findViewById(R.id.puntos);
        totalpuntosHeader = header.findViewById(R.id.totalpuntos);
        puntosHeaderLL = header.findViewById(R.id.puntos_header);
        // Hidden until menu data arrives; setUserMenusData then makes it VISIBLE or INVISIBLE.
        puntosHeaderLL.setVisibility(View.GONE);
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        // The drawer opens from the end edge, with the points header above its items.
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withHeader(header)
                .withTranslucentStatusBar(false)
                .withDisplayBelowStatusBar(false)
                .withDrawerGravity(Gravity.END);


        // These lists map click positions back to sections: tab position n is
        // bottomMenuSections[n], and drawer position p is drawerMenuSections[p - 1].
        final ArrayList<MenuSection> drawerMenuSections = new ArrayList<>();
        final ArrayList<MenuSection> bottomMenuSections = new ArrayList<>();

        for (int i = 0; i < userMenusObject.getUserMenus().size(); i++) {

            MenuSection menuSection = userMenusObject.getUserMenus().get(i);

            int itemIcon;

            Log.d("=====", "===" + menuSection.getName() + " ==== " + menuSection.getUrl());

            // "/destacados" gets neither a tab nor a drawer item; it is loaded directly as the
            // landing page.
            if (!menuSection.getUrl().equals("/destacados")) {

                // The icon is chosen by path, both budget paths share one icon, and any unknown
                // path gets icon_new.
                switch (menuSection.getUrl()) {
                    case "/oportunidades":

                        itemIcon = R.drawable.icon_oportunidades;

                        break;
                    case "/financiacion":

                        itemIcon = R.drawable.icon_financiacion;
                        break;
                    case "/instalaciones":

                        itemIcon = R.drawable.icon_instalaciones;

                        break;
                    case "/perfil":

                        itemIcon = R.drawable.icon_perfil;
                        break;
                    case "/area-empresa":

                        itemIcon = R.drawable.icon_usuarios;
                        break;
                    case "/puntos-y-catalogo":

                        itemIcon = R.drawable.icon_puntos;
                        break;
                    case "/solicitar-mastercard":

                        itemIcon = R.drawable.icon_tarjeta;
                        break;
                    case "/contacto":

                        itemIcon = R.drawable.icon_contacto;
                        break;
                    case "/ayuda":

                        itemIcon = R.drawable.icon_ayuda;
                        break;
                    case "/notificaciones":

                        itemIcon = R.drawable.icon_notificaciones;
                        break;

                    case "/descargas":

                        itemIcon = R.drawable.icon_download;
                        break;

                    case "/presupuestos":

                        itemIcon = R.drawable.icon_presupuestos;
                        break;

                    case "/presupuestos_asistidas":

                        itemIcon = R.drawable.icon_presupuestos;
                        break;
                    case "/credinstal":

                        itemIcon = R.drawable.icon_finanzas;
                        break;

                    case "/condiciones-legales":

                        itemIcon = R.drawable.icon_legal;
                        break;

                    default:

                        itemIcon = R.drawable.icon_new;
                        break;
                }

                // i counts every section, including skipped ones. For example, [destacados,
                // oportunidades, financiacion, instalaciones, perfil] puts three tabs at positions
                // 0–2 and sends perfil (i = 4) to the drawer, so "Más" lands at position 3.
                if (i <= 3) {
                    final AHBottomNavigationItem bottomItem = new AHBottomNavigationItem(menuSection.getName(), itemIcon, R.color.white);
                    bottomNavigationView.addItem(bottomItem);
                    bottomMenuSections.add(menuSection);

                } else {

                    drawerMenuSections.add(menuSection);

                    // The drawer identifier is the section's index in the full list.
                    PrimaryDrawerItem drawerItem = new PrimaryDrawerItem()
                            .withIdentifier(i)
                            .withIcon(itemIcon)
                            .withTintSelectedIcon(true)
                            .withSelectedIconColorRes(R.color.material_drawer_selected_text)
                            .withName(menuSection.getName());
                    drawerBuilder.addDrawerItems(drawerItem);


                }
            }

        }

        // "Más" is appended after the section tabs, and the tab listener opens the drawer at
        // position 3.
        itemMas = new AHBottomNavigationItem("Más", R.drawable.icon_options, R.color.white);

        bottomNavigationView.addItem(itemMas);

        // The logout entry is added after all section items, so it is always the last drawer item.
        PrimaryDrawerItem drawerItemSalir = new PrimaryDrawerItem()
                .withIdentifier(8L)
                .withIcon(R.drawable.icon_salir)
                .withName("Cerrar sesión");

        drawerBuilder.addDrawerItems(drawerItemSalir);



        drawerBuilder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem iDrawerItem) {

                boolean close = false;


                // Any drawer click highlights tab 3 without firing the tab listener.
                bottomNavigationView.setCurrentItem(3, false);


                // the item after the menu sections is the logout entry
                if ((position - 1) == drawerMenuSections.size()) {


                    // Position 0 is the header, so sections sit at 1..size and logout at size + 1;
                    // with 4 sections, logout is position 5. Logout runs only when both the push
                    // token and the user id are stored; otherwise the click does nothing and
                    // returns false.
                    final String currentFirebaseToken = App.getSessionPreferences().getString(SessionPreferences.KEY_FIREBASE_PUSH_TOKEN, "");
                    final String currentUserId = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, "");

                    if (!currentFirebaseToken.equals("") && !currentUserId.equals("")) {

                        App.addRequest(ApiRequests.removePushToken(BuildConfig.brand, currentUserId, currentFirebaseToken,

                                new Response.Listener<PushToken>() {
                                    @Override
                                    public void onResponse(PushToken pushTokenObject) {

                                        // Success and failure do the same thing, so a logout still
                                        // happens when the push token can't be removed on the
                                        // server.
                                        getCurrentFragment().loadURL(LOGOUT_URL);

                                        App.getSessionPreferences().clear();

                                        // The background thread waits 1500 ms so the logout page
                                        // has time to load before the login screen opens and the
                                        // activity finishes.
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    synchronized (this) {
                                                        wait(1500);
                                                    }
                                                } catch (InterruptedException ex) {
                                                    Log.d(TAG, "InterruptedException");
                                                }


                                                Navigator navigator = new Navigator();

                                                navigator.login(ctx);
                                                finish();

                                            }
                                        };

                                        thread.start();

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        getCurrentFragment().loadURL(LOGOUT_URL);

                                        App.getSessionPreferences().clear();

                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    synchronized (this) {
                                                        wait(1500);
                                                    }
                                                } catch (InterruptedException ex) {
                                                    Log.d(TAG, "InterruptedException");
                                                }


                                                Navigator navigator = new Navigator();

                                                navigator.login(ctx);

                                                finish();

                                            }
                                        };

                                        thread.start();

                                    }
                                }), TAG);


                    }


                } else {

                    // A section click refreshes badges, records the time under KEY_LAST_LOGIN and
                    // loads the section, closing the drawer itself.
                    getUserMenusData(loggedUserId);

                    App.getSessionPreferences().put(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().getTimeInMillis());

                    // With the header at position 0, position 2 loads BASE_URL plus the url of
                    // drawerMenuSections[1].
                    getCurrentFragment().loadURL(BASE_URL+drawerMenuSections.get(position - 1).getUrl());


                    drawer.closeDrawer();
                    close = true;
                }

                return close;
            }
        });

        // Build only after every item and the click listener have been added to the builder.
        drawer = drawerBuilder.build();
        // -1 selects no item, so no drawer entry looks active at start.
        drawer.setSelection(-1L);


        bottomNavigationView.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bottomNavigationView.setAccentColor(Color.parseColor("#D50A2C"));
        bottomNavigationView.setInactiveColor(Color.parseColor("#747474"));
        bottomNavigationView.setNotificationBackgroundColor(Color.parseColor("#D50A2C"));
        bottomNavigationView.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                boolean close = true;

                // Position 3 opens the drawer instead of loading a page.
                if (position == 3) {


                    drawer.openDrawer();

                    close = false;
                } else {
                    if (position >= 0) {

                        // Choosing a tab clears the drawer highlight, refreshes the badges,
                        // records the time and loads that tab's section.
                        drawer.setSelection(-1L);

                        getUserMenusData(loggedUserId);

                        App.getSessionPreferences().put(SessionPreferences.KEY_LAST_LOGIN, Calendar.getInstance().getTimeInMillis());

                        getCurrentFragment().loadURL(BASE_URL+bottomMenuSections.get(position).getUrl());
                    }
                }
                return close;
            }
        });
        // A pending link takes the place of the landing page.
        if (!detailUrl.equals("")) {


            // Portal links open through applogin so the web session starts from the stored user
            // token; other links go to an external app.
            if (isAppUrl(detailUrl)) {

                String user_token = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, "");

                if (!user_token.equals("")) {
                    try {
                        // For token "abc" the payload is "token=abc&os=android". It is
                        // Base64-encoded without line breaks, then Uri.encode escapes '+', '/' and
                        // '=' so the value survives as a query parameter, and the link is passed
                        // encoded in "url".
                        String urlData = "token=" + user_token + "&os=android";

                        byte[] data = urlData.getBytes("UTF-8");

                        String urlDataBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
                        getCurrentFragment().loadURL(BASE_URL+"/applogin?data=" + Uri.encode(urlDataBase64) + "&url=" + Uri.encode(detailUrl));
                        // Cleared so the link opens only once.
                        detailUrl = "";
                    } catch (Exception e) {
                        e.printStackTrace();

                        // If building the payload throws, the landing page loads instead.
                        getCurrentFragment().loadURL(BASE_URL+"/destacados");
                    }

                } else {

                    // Without a user token the link loads as it is.
                    getCurrentFragment().loadURL(detailUrl);
                    detailUrl = "";
                }

            } else {

                // external links are opened outside the app
                getCurrentFragment().loadURL(BASE_URL);

                // The web view shows the base page while the link is opened by whatever app
                // handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl));

                startActivity(i);
            }
        } else {

            // No pending link: no tab is selected, and the start page comes through applogin when
            // a user token exists, or is the landing page otherwise.
            bottomNavigationView.setCurrentItem(-1);

            String user_token = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, "");

            if (!user_token.equals("")) {
                try {
                    String urlData = "token=" + user_token + "&os=android";
                    byte[] data = urlData.getBytes("UTF-8");

                    String urlDataBase64 = Base64.encodeToString(data, Base64.NO_WRAP);

                    getCurrentFragment().loadURL(BASE_URL+"/applogin?data=" + Uri.encode(urlDataBase64));

                } catch (Exception e) {

                    getCurrentFragment().loadURL(BASE_URL+"/destacados");
                }
            } else {
                getCurrentFragment().loadURL(BASE_URL+"/destacados");
            }

        }

        // First badge and points fill, run only after the views above exist.
        getUserMenusData(loggedUserId);



    }
    /**
     * Host and scheme are compared in lower case, and a URL without either is rejected. The portal
     * host counts only over https; the three other domains and their subdomains count over http or
     * https, and any other scheme, such as mailto, returns false.
     */
    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (host == null || scheme == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (host.equals("portal.vendor.example") && scheme.equals("https")) {
            return true;
        }
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return false;
        }
        return matchesHost(host, "mkt.vendor.example")
                || matchesHost(host, "installers.app.example")
                || matchesHost(host, "quotes.vendor.example");
    }

    /**
     * The match needs the whole domain or a dot before it: for domain "b.c", host "a.b.c" matches
     * but "ab.c" does not.
     */
    private static boolean matchesHost(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public AHBottomNavigation getBottomBar() {
        return bottomNavigationView;
    }

    /**
     * The view is made visible before the fade so a fade-in can be seen, and set again when the
     * animation ends so a fade-out finishes as GONE; older APIs only toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the fragment up by Navigator.FRAGMENT_TAG on every call, so callers always get the
     * fragment currently shown.
     */
    public BaseFragment getCurrentFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(Navigator.FRAGMENT_TAG);
    }

    /**
     * Al presionar el botón retroceder, en lugar de retroceder se mandará la app a segundo plano
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up pops one fragment from the back stack and always reports the event as handled.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File chooser results, whether OK or cancelled, go only to a HomeFragment; any other
        // request or result code goes to the default handling.
        if (requestCode == HomeFragment.FILECHOOSER_RESULTCODE && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)) {

            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(Navigator.FRAGMENT_TAG);

            if (fragment != null) {
                if (fragment instanceof HomeFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Permissions are chained: the camera result (12211) is stored and then storage is
        // requested (12212), even when the camera was denied. Each outcome is saved as a
        // preference flag.
        switch (requestCode) {
            case 12211: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    App.getSessionPreferences().put(SessionPreferences.KEY_CAMERA_PERMISSION, true);

                } else {
                    App.getSessionPreferences().put(SessionPreferences.KEY_CAMERA_PERMISSION, false);

                }


                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                12212);
                    }
                }

                break;
            }

            case 12212: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    App.getSessionPreferences().put(SessionPreferences.WRITE_EXTERNAL_STORAGE, true);


                } else {
                    App.getSessionPreferences().put(SessionPreferences.WRITE_EXTERNAL_STORAGE, false);

                }
                break;
            }

            default:
                break;
        }
        // The default handler runs afterwards for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
        Log.d("=====", "====baseactivity onPageFinished: " + url);

        // The portal root means no section is open, so the tab and drawer highlights are cleared.
        if (url.equals(BASE_URL) || url.equals(BASE_URL_SLASH)) {
            bottomNavigationView.setCurrentItem(-1);
            drawer.setSelection(-1L);
        }
        // Reaching the portal login page inside the web view means the server session ended, so
        // the same logout as the drawer entry runs, provided a push token and user id are stored.
        if (url.contains("members/login")) {
            final String currentFirebaseToken = App.getSessionPreferences().getString(SessionPreferences.KEY_FIREBASE_PUSH_TOKEN, "");
            final String currentUserId = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, "");

            if (!currentFirebaseToken.equals("") && !currentUserId.equals("")) {

                App.addRequest(ApiRequests.removePushToken(BuildConfig.brand, currentUserId, currentFirebaseToken,

                        new Response.Listener<PushToken>() {
                            @Override
                            public void onResponse(PushToken pushTokenObject) {

                                getCurrentFragment().loadURL(LOGOUT_URL);

                                App.getSessionPreferences().clear();

                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            synchronized (this) {
                                                wait(1500);
                                            }
                                        } catch (InterruptedException ex) {
                                            Log.d(TAG, "InterruptedException");
                                        }


                                        Navigator navigator = new Navigator();

                                        navigator.login(ctx);
                                        finish();

                                    }
                                };

                                thread.start();

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                getCurrentFragment().loadURL(LOGOUT_URL);

                                App.getSessionPreferences().clear();

                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            synchronized (this) {
                                                wait(1500);
                                            }
                                        } catch (InterruptedException ex) {
                                            Log.d(TAG, "InterruptedException");
                                        }


                                        Navigator navigator = new Navigator();

                                        navigator.login(ctx);

                                        finish();

                                    }
                                };

                                thread.start();

                            }
                        }), TAG);


            }

        }
        // Detail pages select their section's tab with the callback off, so the tab listener
        // doesn't reload a page.
        if (url.contains("oportunidades/detalle")) {
            bottomNavigationView.setCurrentItem(0, false);
            drawer.setSelection(-1L);
        }
        if (url.contains("financiaciones/detalle")) {
            bottomNavigationView.setCurrentItem(1, false);
            drawer.setSelection(-1L);
        }
        if (url.contains("instalaciones/detalle")) {
            bottomNavigationView.setCurrentItem(2, false);
            drawer.setSelection(-1L);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * Every resume clears the badge and marks notifications opened through a fresh token.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ShortcutBadger.removeCount(ctx);
        requestAccessTokenForMarkNotificationsReaded();
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShortcutBadger.removeCount(ctx);
        // Tells App that this activity went to the background.
        App.activityPaused();
    }

    private class LoadMenusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {


        }
    }
}
