/*
 * Supplies the rows of the navigation drawer. rebuildItems fills a fresh list in a fixed order
 * with entries and header separators; each entry's numeric id identifies its action and picks its
 * icon. getView inflates a new row for each position. The upgrade entry appears only for users
 * without full access, and its label, chosen at build time, is kept in upgradeLabel and
 * substituted when that row is drawn. The context must be an Activity, because the theme lookups
 * cast it.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private List<DrawerItem> items;
	/**
	 * Position in items whose row is drawn with the selected text color and icon state;
	 * rebuildItems does not update it.
	 */
	private int selectedIndex;

	/**
	 * Label for the row with id 104; it is set only when addUpgradeItem adds that row.
	 */
	private String upgradeLabel;

	/**
	 * Prepares the Drawer Adapter
	 * 
	 * @param context
	 *            the activity hosting the drawer
	 * @param items
	 *            initial list of drawer items
	 */
	public DrawerAdapter(Context context, List<DrawerItem> items) {
		// The list is used as given and is not rebuilt; the single-argument constructor is the one
		// that populates it.
		this.items = items;
		this.context = context;
	}

	/**
	 * This constructor mainly does <b>items</b> instantiation and calls
	 * {@link #rebuildItems()} to populate them
	 * 
	 * @param context
	 *            the activity hosting the drawer
	 */
	public DrawerAdapter(Context context) {
		this(context, new ArrayList<DrawerItem>());
		rebuildItems();
	}

	private void addCurrentDictionary(DictionaryManager manager) {
		String dictName = manager.getHome();
		if (dictName == null) {
			dictName = getLabel(R.string.drawer_dictionary);
		}
		items.add(new DrawerEntry(dictName, 0, 101));
	}

	private void addUpgradeItem(boolean isRegistered, boolean isSubscibedViaFb,
			DictionaryManager manager) {
		// Warns when there is more than one dictionary, the second one is premium, and the user is
		// neither premium nor subscribed; the length check comes first so index 1 is only read
		// when it exists.
		boolean shouldWarn = //
				(manager.getDictionaries().length > 1)
						&& (!(MSDictApp.isPremiumUser(context) || MSDictApp
								.isSubscribedUser(context)))
						&& (manager.getDictionaries()[1].isPremium());

		if ((!isRegistered && !isSubscibedViaFb)
				|| (MSDictApp.isWordNet(context) && !Billing
						.isPremiumUser(context)) || shouldWarn) {
			// Later checks override earlier ones, so a thesaurus upgrade edition that is also free
			// tier ends up with menu_get_thesaurus_ah.
			upgradeLabel = getLabel(R.string.drawer_get_full);
			if (manager.isFreeTier())
				upgradeLabel = getLabel(R.string.drawer_go_premium);
			if (MSDictApp.isFreemiumEdition(context))
				upgradeLabel = getLabel(R.string.menu_premium_upgrade);
			if (MSDictApp.isWordNet(context))
				upgradeLabel = getLabel(R.string.drawer_go_premium);
			if (MSDictApp.isThesaurusUpgradeEdition(context))
				upgradeLabel = getLabel(R.string.menu_get_thesaurus_ah);
			items.add(new DrawerEntry(upgradeLabel, 0, 104));
		}
	}

	/**
	 * True only for the first row, when a promo is pending and the dark theme is on.
	 */
	private boolean isNotificationShown(int position, View view) {
		return (position == 0)
				&& (Notificator.shouldShowPromo(view.getContext()))
				&& (BaseThemeActivity.isDarkTheme(view.getContext()));
	}

	private void addContentsItem(DictionaryManager manager) {
		if (manager.isReady()) {
			items.add(new DrawerEntry(
					getLabel(R.string.drawer_contents), 0,
					102));
		}
	}

	private void addAboutItem() {
		items.add(new DrawerEntry(
				getLabel(R.string.drawer_about), 0,
				503));
	}

	private void addFavoritesItem() {
		items.add(new DrawerEntry(
				getLabel(R.string.drawer_favorites), 0,
				202));
	}

	private void addHelpItem() {
		items.add(new DrawerEntry(getLabel(R.string.drawer_help),
				0, 502));
	}

	private void addHomeItem() {
		items.add(new DrawerEntry(getLabel(R.string.drawer_home),
				0, 100));
	}

	private void addInviteItem() {
		if (AppConfig.getStoreUrlPrefix() != null) {
			items.add(new DrawerEntry(
					getLabel(R.string.invite_friends), 0,
					402));
		}
	}

	private void addRecentItem() {
		items.add(new DrawerEntry(
				getLabel(R.string.drawer_recent), 0,
				201));
	}

	private void addSeparator() {
		items.add(new DrawerSeparator("", 0));
	}

	private void addWordOfDayItem() {
		items.add(new DrawerEntry(
				getLabel(R.string.drawer_word_day), 0,
				301));
	}

	private void addSettingsItem() {
		items.add(new DrawerEntry(
				getLabel(R.string.drawer_settings), 0,
				501));
	}

	public void rebuildItems() {
		DictionaryManager manager = DictionaryManager.getInstance(context);
		boolean isRegistered = MSDictApp.isRegistered(context);
		boolean isSubscibedViaFb = MSDictApp.isSubscribedUser(context);
		// A new list replaces the old one, so entries from a previous build never remain. Position
		// 0 is the upgrade entry when it is added, otherwise Home.
		items = new ArrayList<DrawerItem>();

		addUpgradeItem(isRegistered, isSubscibedViaFb, manager);
		addHomeItem();
		addCurrentDictionary(manager);
		addContentsItem(manager);
		addFavoritesItem();
		addRecentItem();
		addSeparator();
		addWordOfDayItem();
		addInviteItem();
		addSettingsItem();
		addSeparator();
		addHelpItem();
		addAboutItem();

		notifyDataSetChanged();
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getLabel(int stringRes) {
		return context.getString(stringRes);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the action code given when the entry was added, such as 100 for Home or 104
		// for the upgrade row.
		return ((DrawerItem) getItem(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		DrawerItem item = (DrawerItem) getItem(position);

		int layout = R.layout.drawer_list_item;
		String label = item.getLabel();

		switch (item.getType()) {
			case TYPE_ITEM:
				layout = R.layout.drawer_list_item;
				if (item.getId() == 104)
					label = upgradeLabel;
				break;
			case TYPE_HEADER:
				layout = R.layout.drawer_list_separator;
				break;
		}
		// A new row is inflated on every call; convertView is not reused.
		convertView = inflater.inflate(layout, parent, false);

		// Separators are disabled and made neither focusable nor clickable, so they cannot be
		// picked as entries.
		if (item.getType().equals(DrawerItem.ItemType.TYPE_HEADER)) {
			convertView.setEnabled(false);
			convertView.setFocusable(false);
			convertView.setClickable(false);
		} else {
			TextView titleView = (TextView) convertView
					.findViewById(R.id.drawer_title);
			TextView goPremiumView = (TextView) convertView
					.findViewById(R.id.textGoPremiumOff);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.drawer_icon);

			if (titleView != null) {
				titleView.setText(label);
				if (position == 0) {
					titleView.setTypeface(null, Typeface.BOLD);
				}
				// Reached only for the first row when a promo is pending and the theme is light,
				// because isNotificationShown is then false. That row keeps its layout color, and
				// its icon selection is left untouched.
				if ((position == 0)
						&& (Notificator.shouldShowPromo(convertView.getContext()))
						&& (!isNotificationShown(position, convertView))) {
					// leave the text color unchanged
				} else {
					if (position == getSelectedIndex()) {
				  		titleView.setTextColor(ThemeDrawables
								.getDrawerTextSelectedColor((Activity) context));
				  		if (imageView != null) {
				 			imageView.setSelected(true);
				  		}
					} else {
				  		titleView.setTextColor(ThemeDrawables.getDrawerTextColor((Activity) context));
				  		if (imageView != null) {
				  			imageView.setSelected(false);
				  		}
					}
				}
			}

			// The icon comes from a selector keyed by the item id, so the setSelected calls above
			// decide which state it shows.
			if (imageView != null) {
				imageView.setImageDrawable(ThemeDrawables
						.getDrawerIconSelector((Activity) context,
								item.getId()));
			}
		}
		return convertView;
	}
}
