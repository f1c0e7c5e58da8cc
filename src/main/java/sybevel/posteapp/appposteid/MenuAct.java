/*
 * Base screen with a navigation drawer menu. On each resume it rebuilds the menu from the apps
 * stored in AppState, saves the builder in the AppState singleton and attaches a MenuAdapter to
 * the drawer list. A tapped position is compared with the positions of known item titles to start
 * the login, home, profile, help, settings, age, privacy or logout flows, or to launch another
 * app. The tapped position is stored in AppState.sessionCount and reported as the selected index
 * through the SectionProvider methods. The toolbar's left icon toggles the drawer, and Back closes
 * it when it is open.
 */
package sybevel.posteapp.appposteid;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.menu.MenuAdapter;
import app.menu.MenuItem2;
import app.menu.SectionProvider;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.menu.NavMenuBuilder;
import sybevel.posteapp.appposteid.privacy.PrivacyAct;
import sybevel.posteapp.appposteid.profile.ProfileAct;
import sybevel.posteapp.appposteid.settings.SettingsSH3Act;
import sybevel.posteapp.appposteid.underage.UnderageAct;

public abstract class MenuAct extends BaseAct implements AdapterView.OnItemClickListener, SectionProvider, DrawerLayout.DrawerListener {
	public ListView navListView;


	public int getSelectedItem() {
		// The selection lives in the shared AppState.sessionCount, so every menu screen reports
		// the same selected position.
		int i = AppState.getInstance().sessionCount;

		return i;
	}

	@Override
	public int getSelectedIndex() {
		return getSelectedItem();
	}

	@Override
	public String getSelectedTitle() {
		// No title is supplied; the selection is reported by index only.
		return null;
	}

	public void refreshMenu() {

		if (navListView != null && navListView.getAdapter() != null) {
			((BaseAdapter) navListView.getAdapter()).notifyDataSetChanged();
		}
	}

	public void setNavMenuBuilder(NavMenuBuilder navMenuBuilder) {
		AppState.getInstance().navMenuBuilder = navMenuBuilder;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, so the screen is left only when the drawer is already
		// shut.
		DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the toolbar and the drawerLayout field that CommonBaseAct.onCreate has just
		// set.
		getToolbar().setLeftIconWithDescription(R.drawable.menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					drawerLayout.openDrawer(GravityCompat.START);
				}
			}
		}, R.string.menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final NavMenuBuilder menuBuilder;

		// Tapping the entry that is already selected skips all navigation; the code below only
		// refreshes the list and closes the drawer.
		if (position != AppState.getInstance().sessionCount) {
			AppState appstate = AppState.getInstance();

			menuBuilder = appstate.navMenuBuilder;

			// Each title is checked on its own against the tapped position; the login item opens
			// LoginAct without changing the selection.
			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.login))) {
				Intent intent = new Intent();
				intent.setClass(this, LoginAct.class);
				startActivity(intent);
			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.appmodule))) {
				Intent intent = new Intent();
				intent.setClass(this, HomeAct.class);
				startActivity(intent);
				// For example, if the home title is at position 1, tapping it starts HomeAct and
				// stores 1 as the new selection.
				appstate.sessionCount = position;
			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.profilemodule))) {
				Intent intent = new Intent();
				intent.setClass(this, ProfileAct.class);
				startActivity(intent);
				appstate.sessionCount = position;
			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.menu_help))) {
				AppUtils.openFaqPage(this);
				appstate.sessionCount = position;

			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.settingsmodule))) {
				Intent intent = new Intent();
				intent.setClass(this, SettingsSH3Act.class);
				startActivity(intent);
				appstate.sessionCount = position;
			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.ageselection))) {
				Intent intent = new Intent();
				intent.setClass(this, UnderageAct.class);
				startActivity(intent);
				appstate.sessionCount = position;
			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.privacy))) {
				Intent intent = new Intent();
				intent.setClass(this, PrivacyAct.class);
				startActivity(intent);
				appstate.sessionCount = position;
			}

			if (position == menuBuilder.indexOfTitle(getResources().getString(R.string.logout))) {
				// The selection moves to logout before the confirmation is shown, so it stays on
				// logout even if the user answers no.
				appstate.sessionCount = position;
				showLogoutDialog();
				AppUtils.sendTrackingEvent(getString(R.string.tracking_logout_home), getString(R.string.tracking_logout_menu), getString(R.string.tracking_app_logout));

			}
			try {

				// Items of type 5 launch another installed app, falling back to opening its address
				if (menuBuilder.getMenuItems().get(position) != null
						&& ((MenuItem2) menuBuilder.getMenuItems().get(position)).type == 5) {
					try {
						// getLaunchIntentForPackage returns null when the package named in route
						// has no launch entry; starting a null intent throws, which hands control
						// to the fallback.
						startActivity(getPackageManager().getLaunchIntentForPackage(
								((MenuItem2) menuBuilder.getMenuItems().get(position)).route));
					} catch (Throwable e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((MenuItem2) menuBuilder.getMenuItems().get(position)).description)));

					}
				}
			} catch (Exception e) {

			}

			// Profile and settings replace each other instead of stacking: tapping settings from
			// ProfileAct starts SettingsSH3Act and finishes ProfileAct.
			if ((this instanceof ProfileAct || this instanceof SettingsSH3Act) &&
					(position == menuBuilder.indexOfTitle(getResources().getString(R.string.profilemodule)) || position == menuBuilder.indexOfTitle(getResources().getString(R.string.settingsmodule)))) {
				finish();
			}


		}

		// Runs on every tap, including a tap on the already selected entry.
		refreshMenu();
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	public void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.logout_just_this_app).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cookies, tracking data, the last message and any pending action or URL are
				// cleared before the login screen opens, so the next session starts without them.
				SharedCookieJar.getInstance().clear();

				AppState appstate = AppState.getInstance();

				appstate.trackingData = null;
				appstate.lastMessage = "";
				appstate.pendingAction = null;
				appstate.pendingUrl = null;

				refreshMenu();

				Intent intent = new Intent();
				intent.setClass(MenuAct.this, LoginAct.class);
				startActivity(intent);
				finish();

			}

		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});
		builder.setTitle(R.string.defaultGuide);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onDrawerClosed(View drawerView) {

	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// Moves the list in front of its sibling views so it is drawn on top while the drawer is
		// open.
		navListView.bringToFront();
		// Records a menu-open tracking event each time the drawer finishes opening.
		AppUtils.sendTrackingEvent(getString(R.string.tracking_state_menu_home), getString(R.string.tracking_state_menu), getString(R.string.tracking_state_menu_open));

	}

	@Override
	public void onDrawerStateChanged(int i) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu is rebuilt from the current AppState apps on every resume, so apps added or
		// removed while the screen was away appear when it returns.
		NavMenuBuilder navMenuBuilderLocal = new NavMenuBuilder(getApplicationContext());
		navMenuBuilderLocal.buildMenu(AppUtils.convertAppsToItems(this, AppState.getInstance().apps));
		setNavMenuBuilder(navMenuBuilderLocal);
		this.navListView = (ListView) findViewById(R.id.navList);

		if (navListView != null) {
			navListView.setOnItemClickListener(this);
		}
		if (drawerLayout != null) {
			// Removing the listener before adding it keeps a single registration, since onResume
			// can run many times for one activity.
			drawerLayout.removeDrawerListener(this);
			drawerLayout.addDrawerListener(this);
		}

		MenuAdapter navAdapter = new MenuAdapter(getBaseContext(), R.layout.menu_item, R.layout.menu_section_item, R.layout.menu_separator_item, R.layout.menu_logout_item, getNavMenuBuilder(), this);
		// There is no null check here, so the layout must contain R.id.navList; the lock-mode call
		// below also needs drawerLayout.
		navListView.setAdapter(navAdapter);
		refreshMenu();
		// Unlocking lets the user swipe the drawer open as well as open it from the toolbar icon.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public NavMenuBuilder getNavMenuBuilder() {
		AppState appstate = AppState.getInstance();
		return appstate.navMenuBuilder;
	}

}
