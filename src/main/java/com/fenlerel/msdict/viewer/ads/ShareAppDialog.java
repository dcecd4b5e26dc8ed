/*
 * Invite dialog that lists, in a grid, the activities that accept a plain-text ACTION_SEND and
 * sends the share text straight to the one the user taps. onCreateView queries the package manager
 * once and passes the result to AppListAdapter. The adapter's click handler fills the shared
 * shareIntent, starts the chosen activity and marks invited, so onDismiss can log when no invite
 * was sent. A layout listener, limited to one handled call per 300 ms, resizes the window and the
 * grid columns to the screen. The static shareApp offers the same kind of text through the system
 * chooser without showing this dialog.
 */
package com.fenlerel.msdict.viewer.ads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

public class ShareAppDialog extends DialogFragment {
    private CollapsingToolbarLayout imageContainer;
    private CoordinatorShowHideLayout inviteLayout;
    private LinearLayout outsideContainer;
    private ImageButton closeButton;
    private CompoundButton hiderButton;
    private RecyclerView itemList;

    private AppListAdapter adapter;
    private List<ResolveInfo> resolvedApps;
    private Intent shareIntent;

    /**
     * Kept as a field so updateSpanCount can change the column count after the list is set up.
     */
    private GridLayoutManager layoutManager;

    /** Time stamp for last onLayoutChange call */
    private long lastLayoutTime;
    /** Layout listener */
    private View.OnLayoutChangeListener layoutListener;
    /** Runnable that will be executed when dialog is dismissed */
    private Runnable dismissCallback;
    /** True if user invited a friend, false otherwise */
    private boolean invited;

    /**
     * Builds a new intent on each call and wraps it in a chooser titled with share_app, so the
     * user picks the target app.
     */
    public static void shareApp(Activity activity) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String subject = subjectFor(activity);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextFor(activity));
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_app)));
    }

    /**
     * Gives "Download <title> " for the full version, using the app name, and "Download <title>
     * FREE " otherwise, using the current dictionary title; if reading the title throws, the title
     * is empty, e.g. "Download  FREE ".
     */
    private String subjectText() {
        String text = "";
        String extra;
        DictionaryManager dm = DictionaryManager.getInstance(getContext());
        dm.refresh();
        if (MSDictApp.isFullVersion(getActivity()))
            extra = " ";
        else
            extra = " FREE ";
        try {
            if (MSDictApp.isFullVersion(getActivity()))
                text = getString(R.string.app_name);
            else
            	text = dm.getCurrentTitle();
        } catch (Exception e) {
        	if (MSDictApp.DEBUG) {
        		e.printStackTrace();
        	}
        }
        String applicationText = text;
        return "Download " + applicationText + extra;
    }

    private static String shareTextFor(Activity activity) {
        // The store URL follows the subject directly, so the subject's trailing space separates
        // them.
        return subjectFor(activity) + AppConfig.getStoreUrl(activity);
    }

    private String shareBody() {
        StringBuffer buff = new StringBuffer();
        // The Play store details link uses this app's own package name, with the subject text and
        // its trailing space put in front.
        buff.append("https://play.google.com/store/apps/details?id=").append(getActivity().getPackageName());
        return subjectText() + buff.toString();
    }

    /**
     * Static copy of subjectText that works from a passed Activity, for shareApp, which runs
     * without a fragment.
     */
    private static String subjectFor(Activity activity) {
        String text = "";
        String extra;
        DictionaryManager dm = DictionaryManager.getInstance(activity);
        dm.refresh();
        if (MSDictApp.isFullVersion(activity))
            extra = " ";
        else
            extra = " FREE ";

        try {
            if (MSDictApp.isFullVersion(activity))
                text = activity.getString(R.string.app_name);
            else
            	text = dm.getCurrentTitle();
        } catch (Exception e) {
        	if (MSDictApp.DEBUG) {
            	e.printStackTrace();
        	}
        }
        String applicationText = text;

        return "Download " + applicationText + extra;
    }

    private void updateSpanCount() {
        // Fragment.getResources needs an attached context, so nothing is done while detached.
        if (!isAdded() || getResources() == null) {
            return;
        }
        Configuration config = getResources().getConfiguration();
        if (layoutManager != null) {
            // Four columns when the screen is wider than 440 dp, three otherwise, matching the
            // first width step in updateDialogSize.
            if (config.screenWidthDp > 440) {
                layoutManager.setSpanCount(4);
            } else {
                layoutManager.setSpanCount(3);
            }
        }
    }

    /**
     * Calls Dialog Window setLayout method to resize the bounds
     * to fit the current screen configuration.
     */
    public void updateDialogSize() {
        try {
            Configuration config = getContext().getResources().getConfiguration();
            float density = getContext().getResources().getDisplayMetrics().density;
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Width steps: above 440 dp the window is 440 dp, from 301 to 440 dp it is 300 dp, and
            // at 300 dp or less it fills the screen; e.g. 411 dp at density 2.625 gives
            // round(787.5)=788 px.
            if (config.screenWidthDp > 440) {
                width = Math.round(440 * density);
            } else {
                if (config.screenWidthDp > 300) {
                    width = Math.round(300 * density);
                }
            }
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height is capped at 566 dp and otherwise fills the screen.
            if (config.screenHeightDp > 566) {
                height = Math.round(566 * density);
            }
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setDimAmount(0.6f);
            // Called last so the column count changes together with the window size.
            updateSpanCount();
        } catch (NullPointerException e) {
            // dialog or its window is not available
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero makes the first layout change always pass the 300 ms check.
        lastLayoutTime = 0L;
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                long currentTime = System.currentTimeMillis();
                // Layout changes within 300 ms of the last handled one are ignored, so a burst of
                // changes, including any that setLayout may cause, leads to one update.
                if (currentTime - lastLayoutTime > 300) {
                    lastLayoutTime = currentTime;
                    updateDialogSize();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog; it then dismisses itself
        // and creates no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.windowAnimations = R.style.AnimationScale_Window;

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
        // Feature requests must come before the dialog content is set, which DialogFragment does
        // only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.share_dialog, null, false);

        imageContainer = v.findViewById(R.id.imageContainer);
        inviteLayout = v.findViewById(R.id.includeInvites);
        outsideContainer = v.findViewById(R.id.linearOutsideContainer);
        closeButton = v.findViewById(R.id.buttonClose);
        hiderButton = v.findViewById(R.id.hider);
        itemList = v.findViewById(R.id.items);

        inviteLayout.setHiderButton(hiderButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The app list is queried only the first time; later views of the same fragment reuse it.
        if (resolvedApps == null)
            resolvedApps = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        // Starts with three columns; updateSpanCount may raise that to four before the adapter is
        // attached.
        layoutManager = new GridLayoutManager(getContext(), 3);
        updateSpanCount();
        itemList.setLayoutManager(layoutManager);
        adapter = new AppListAdapter(resolvedApps, getActivity().getPackageManager());
        itemList.setAdapter(adapter);

        // Reset for each new view, so the dismiss event is logged unless a share starts while this
        // view is shown.
        invited = false;
        v.addOnLayoutChangeListener(layoutListener);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the adapter on dismiss; a new one is built with the next view.
        adapter = null;
        if (dismissCallback != null) dismissCallback.run();

        // invited is still false only when no app in the grid was tapped since the view was
        // created.
        if (!invited) {
            MonetizationAnalytics.logEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removed while stopped; onStart adds it back.
        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Holds the row's icon and label views, looked up once per inflated row.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView iconView;
        public TextView labelView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = itemView.findViewById(R.id.imageAppIcon);
            labelView = itemView.findViewById(R.id.textAppName);
        }
    }

    private class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private PackageManager packageManager;
        private List<ResolveInfo> apps;

        public AppListAdapter(List<ResolveInfo> appList, PackageManager manager) {
            apps = appList;
            packageManager = manager;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_app_item, parent, false);

            return new AppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppViewHolder vHolder = (AppViewHolder) holder;
            ImageView iView = vHolder.iconView;
            TextView appLabel = vHolder.labelView;
            ResolveInfo appInfo = apps.get(position);
            appLabel.setText(appInfo.loadLabel(packageManager));
            iView.setImageDrawable(appInfo.loadIcon(packageManager));
            vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityInfo activity = apps.get(position).activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                            activity.name);
                    // The same shareIntent field is reused: each tap overwrites its subject, body
                    // and component before starting.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody());
                    // An explicit component sends the intent to the tapped activity without a
                    // chooser.
                    shareIntent.setComponent(name);
                    getActivity().startActivity(shareIntent);
                    // Set right after startActivity and before the analytics step, so onDismiss
                    // sees an invite.
                    invited = true;
                    if (activity.packageName != null) {
                        // Dots become underscores, and names longer than 32 characters are cut to
                        // their first 31, e.g. a 40-character name keeps characters 0 to 30.
                        String packageName = activity.packageName.replace('.', '_');
                        if (packageName.length() > 32) {
                            packageName = packageName.substring(0, 31);
                        }
                        MonetizationAnalytics.logEventWithItemId(getActivity(), "Invite_Friends_Invite", packageName);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The list passed in is shown as is, so its size is the number of grid cells.
            return apps.size();
        }
    }
}
