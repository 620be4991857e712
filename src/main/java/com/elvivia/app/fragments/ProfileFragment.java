/*
 * A profile screen that shows the logged-in customer's details and the app version, and offers
 * logout. Logout runs inside a load callback and clears the stored login.
 */
package com.elvivia.app.fragments;

import android.view.View;

import com.peldelio.framework.Tracking;
import com.peldelio.framework.utilities.AndroidUtils;
import com.elvivia.app.App;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.Preferences;
import com.elvivia.app.R;
import com.elvivia.app.api.API;

import javax.inject.Inject;

public class ProfileFragment extends BaseFragment implements Tracking.Trackable {

    @Inject
    private API api;
    @Inject
    private Preferences preferences;

    /**
     * Runs at construction, so getApp must already be usable. The screen is added to the back
     * stack except on television.
     */
    public ProfileFragment() {
        setLayoutId(R.layout.profile);
        setTitle(getApp().getString(R.string.Profile_Title));
        setAddToBackStack(!AndroidUtils.isTelevision);
    }

    @Override
    protected void onCreateView() {
        super.onCreateView();

        ui.id(R.id.LogoutButton).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load(new LoaderCallback() {
                    @Override
                    public void onLoad() throws Exception {
                        api.logout();
                        // Cleared only after the API logout returns; if logout throws, the stored
                        // login is kept.
                        preferences.setLogin(null);
                    }

                    @Override
                    public void onLoaded() {
                    }
                });

            }
        });

        ui.id(R.id.AppVersion).text(String.format("Version: %s", App.version));
    }

    @Override
    protected void onShowView() {
        super.onShowView();

        // Puts focus on the logout button each time the screen is shown.
        ui.id(R.id.LogoutButton).getView().requestFocus();
    }

    @Override
    protected void onUpdateView() {
        super.onUpdateView();

        ui.id(R.id.Firstname).text(api.getCustomer().firstname);
        ui.id(R.id.Lastname).text(api.getCustomer().lastname);
        ui.id(R.id.EMail).text(api.getCustomer().email);
        // Any subscription value above zero shows Yes; zero or a negative value shows No.
        ui.id(R.id.Subscription).text(getString(api.getCustomer().customerSubscription > 0 ? R.string.Yes : R.string.No));
    }

    @Override
    public String getTrackingKey() {
        return "profile";
    }
}
